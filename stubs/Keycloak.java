// Stand-in for Keycloak, the sign-in service that Back end trusts (realm test00 on http://localhost:8080/).
// It serves the certificate of ../lig.keystore and signs RS256 tokens with its private key; it checks no password.
// Start it from the project root: java stubs/Keycloak.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class Keycloak {
	public static void main(String[] args) throws Exception {
		char[] password = "KEYSTORE_PASSWORD".toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File("../lig.keystore"), password);
		String alias = keyStore.aliases().nextElement();
		PrivateKey chiave = (PrivateKey) keyStore.getKey(alias, password);
		String cert = Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).getEncoded());
		String base = "/realms/test00/protocol/openid-connect/";
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		// Each key here carries only x5c, unlike Keycloak, whose JWKS entries also carry kid, kty,
		// n and e.
		server.createContext(base + "certs", exchange -> rispondi(exchange, "{\"keys\":[{\"x5c\":[\"" + cert + "\"]}]}"));
		server.createContext(base + "token", exchange -> {
			String user = "";
			// Only username is read. Keycloak also needs grant_type and client_id, and its answer
			// adds expires_in and refresh_token besides access_token.
			for (String campo : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (campo.startsWith("username=")) {
					user = URLDecoder.decode(campo.substring(9), StandardCharsets.UTF_8);
				}
			}
			long exp = System.currentTimeMillis() / 1000 + 300;
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			String firmato = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64.encodeToString(("{\"preferred_username\":\"" + user + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8));
			try {
				Signature firma = Signature.getInstance("SHA256withRSA");
				firma.initSign(chiave);
				firma.update(firmato.getBytes(StandardCharsets.UTF_8));
				rispondi(exchange, "{\"access_token\":\"" + firmato + "." + b64.encodeToString(firma.sign()) + "\"}");
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		});
		server.start();
		System.out.println("Keycloak stand-in on http://localhost:8080/");
	}

	static void rispondi(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
