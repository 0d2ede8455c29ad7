package db;

// a row of the domain table: its status, 0 stopped, 1 started
public class Dominio {
	private int status;
	public Dominio(int status) {
		this.status=status;
	}
	public int getStatus() {
		return status;
	}
}
