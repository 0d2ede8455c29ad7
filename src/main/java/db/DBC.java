/*
 * Wraps the MariaDB database domini in static helpers, and each call opens its own connection.
 * esegui runs one update, and lista returns the first column of every row as strings. The public
 * methods map domains, their admins (amministra), users (usa), installed services (servizio) and
 * the module catalogue (modulo) onto these two helpers. Each statement runs on its own connection,
 * so no transaction spans the steps of delDom or insertService.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBC {
	private static String url="jdbc:mariadb://localhost:3306/domini";
	private static String user="root";
	private static String password="";

	private static PreparedStatement prepara(Connection conn, String sql, Object... valori) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// JDBC placeholders start at 1, so value i binds to placeholder i+1. The number of values
		// must match the question marks in sql.
		for(int i=0;i<valori.length;i++) {
			ps.setObject(i+1, valori[i]);
		}
		return ps;
	}
	private static void esegui(String sql, Object... valori) throws SQLException {
		try(Connection conn = DriverManager.getConnection(url, user, password); PreparedStatement ps = prepara(conn, sql, valori)) {
			ps.executeUpdate();
		}
	}
	private static ArrayList<String> lista(String sql, Object... valori) throws SQLException {
		ArrayList<String> lista = new ArrayList<String>();
		try(Connection conn = DriverManager.getConnection(url, user, password); PreparedStatement ps = prepara(conn, sql, valori)) {
			// The ResultSet is closed along with its statement when the try block ends.
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				lista.add(rs.getString(1));
			}
		}
		return lista;
	}

	public static Dominio getDomain(String domain) throws SQLException {
		ArrayList<String> stato = lista("SELECT stato FROM domain WHERE nome=?", domain);
		// stato is read as text and parsed, so a stored 1 gives new Dominio(1). A missing domain
		// gives null.
		return stato.isEmpty() ? null : new Dominio(Integer.parseInt(stato.get(0)));
	}
	public static void insertDom(String domain) throws SQLException {
		esegui("INSERT INTO domain (nome, stato) VALUES (?, 0)", domain);
	}
	public static void insertAmministra(String user, String domain) throws SQLException {
		esegui("INSERT INTO amministra (utente, dominio) VALUES (?, ?)", user, domain);
	}
	public static void insertUsa(String user, String domain) throws SQLException {
		esegui("INSERT INTO usa (utente, dominio) VALUES (?, ?)", user, domain);
	}
	public static ArrayList<String> getDomainsAdmin(String user) throws SQLException {
		return lista("SELECT dominio FROM amministra WHERE utente=?", user);
	}
	public static ArrayList<String> getDomainsUser(String user) throws SQLException {
		return lista("SELECT dominio FROM usa WHERE utente=?", user);
	}
	public static ArrayList<String> getUsersAdmin(String domain) throws SQLException {
		return lista("SELECT utente FROM amministra WHERE dominio=?", domain);
	}
	public static ArrayList<String> getUsersUser(String domain) throws SQLException {
		return lista("SELECT utente FROM usa WHERE dominio=?", domain);
	}
	public static void setStatoDomain(String domain, int stato) {
		try {
			esegui("UPDATE domain SET stato=? WHERE nome=?", stato, domain);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rows that refer to the domain in amministra, usa and servizio are deleted before the domain
	 * row itself. An SQLException is printed and swallowed, and any deletes already run stay done.
	 */
	public static void delDom(String domain) {
		try {
			esegui("DELETE FROM amministra WHERE dominio=?", domain);
			esegui("DELETE FROM usa WHERE dominio=?", domain);
			esegui("DELETE FROM servizio WHERE dominio=?", domain);
			esegui("DELETE FROM domain WHERE nome=?", domain);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public static void fillModules(String nome, String host, String uri) throws SQLException {
		// INSERT IGNORE skips rows that would break a unique key, so loading the same catalogue
		// again adds nothing.
		esegui("INSERT IGNORE INTO modulo (nome, host, uri) VALUES (?, ?, ?)", nome, host, uri);
	}
	// one entry "service---host" for each host the catalogue has the service on
	public static ArrayList<String> insertService(String domain, String service) throws SQLException {
		ArrayList<String> servizi = new ArrayList<String>();
		// If luce is on Arduino1 and Arduino2, this inserts two servizio rows and returns
		// luce---Arduino1 and luce---Arduino2. An unknown service inserts nothing and returns an
		// empty list.
		for(String host:lista("SELECT host FROM modulo WHERE nome=?", service)) {
			esegui("INSERT INTO servizio (dominio, nome, host) VALUES (?, ?, ?)", domain, service, host);
			servizi.add(service+"---"+host);
		}
		return servizi;
	}
	public static String getURI(String service) throws SQLException {
		ArrayList<String> uri = lista("SELECT uri FROM modulo WHERE nome=?", service);
		// When a name has several hosts, only the first row's uri is returned.
		return uri.isEmpty() ? null : uri.get(0);
	}
	public static ArrayList<String> getServices() throws SQLException {
		return lista("SELECT DISTINCT nome FROM modulo");
	}
}
