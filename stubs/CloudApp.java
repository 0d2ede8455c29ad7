// Stand-in for the cloud app, the server that deploys modules onto the devices (http://localhost:3002/).
// It deploys nothing: it prints each operation with the JSON it received and keeps, in memory, the domains installed;
// it answers 200, or 409 to install a domain it holds and 404 to start, stop or delete one it doesn't.
// Start it from the project root: java stubs/CloudApp.java
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudApp {
	public static void main(String[] args) throws IOException {
		Set<String> domini = ConcurrentHashMap.newKeySet();
		Pattern domain = Pattern.compile("\"domain\"\\s*:\\s*\"([^\"]*)\"");
		HttpServer server = HttpServer.create(new InetSocketAddress(3002), 0);
		for (String op : new String[] {"install", "start", "stop", "delete"}) {
			server.createContext("/" + op, exchange -> {
				String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println(op + " " + json);
				Matcher m = domain.matcher(json);
				String nome = m.find() ? m.group(1) : "";
				if (op.equals("install")) {
					exchange.sendResponseHeaders(domini.add(nome) ? 200 : 409, -1);
				} else {
					exchange.sendResponseHeaders((op.equals("delete") ? domini.remove(nome) : domini.contains(nome)) ? 200 : 404, -1);
				}
				exchange.close();
			});
		}
		server.start();
		System.out.println("cloud app stand-in on http://localhost:3002/");
	}
}
