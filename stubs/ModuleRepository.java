// Stand-in for the module repository: serves stubs/index.json, the index of the module files, at http://localhost:3003/index.json.
// Start it from the project root: java stubs/ModuleRepository.java
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ModuleRepository {
	public static void main(String[] args) throws IOException {
		byte[] index = Files.readAllBytes(Path.of("stubs/index.json"));
		HttpServer server = HttpServer.create(new InetSocketAddress(3003), 0);
		server.createContext("/index.json", exchange -> {
			exchange.sendResponseHeaders(200, index.length);
			exchange.getResponseBody().write(index);
			exchange.close();
		});
		server.start();
		System.out.println("module repository stand-in on http://localhost:3003/index.json");
	}
}
