// Stand-in for the cloud app, the server that deploys modules onto the devices (http://localhost:3002/).
// It deploys nothing: it prints each operation with the JSON it received, and answers 200.
// Start it from the project root: java stubs/CloudApp.java
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudApp {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(3002), 0);
		for (String op : new String[] {"install", "start", "stop", "delete"}) {
			server.createContext("/" + op, exchange -> {
				System.out.println(op + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
		}
		server.start();
		System.out.println("cloud app stand-in on http://localhost:3002/");
	}
}
