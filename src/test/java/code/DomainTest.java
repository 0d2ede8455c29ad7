package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.time.Duration;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import db.DBC;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Starts the stand-ins of stubs/ and Domain.main, then calls the server over HTTPS with the stand-in's tokens.
public class DomainTest {
	/**
	 * Current epoch milliseconds in base 36 come to eight characters, since they lie between 36^7
	 * and 36^8. The suffix is appended to every user and domain name.
	 */
	static String run = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * These method and path pairs are checked by the token test and the method test. The
	 * priviledges query names a domain x that no one administers.
	 */
	static String[][] contesti = {{"POST", "/install/"}, {"POST", "/start/"}, {"POST", "/stop/"}, {"POST", "/delete/"},
			{"GET", "/secured/domains/"}, {"GET", "/secured/services"}, {"GET", "/secured/priviledges?domain=x"}};
	static List<Process> stubs = new ArrayList<Process>();
	static File cloudapp = new File("target/cloudapp.log");
	static HttpClient client;
	static String mario, anna;
	static int domini = 0;

	@BeforeAll
	static void avvia() throws Exception {
		for (String stub : new String[] {"Keycloak", "CloudApp", "ModuleRepository"}) {
			stubs.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + stub + ".java")
					.redirectErrorStream(true).redirectOutput(new File("target/" + stub.toLowerCase() + ".log")).start());
		}
		// Polls each port until it accepts a connection, for up to 150 tries of 200 ms (about 30
		// seconds), and fails the setup otherwise.
		for (int port : new int[] {8080, 3002, 3003}) {
			for (int i = 0; !aperta(port); i++) {
				assertTrue(i < 150, "stand-in on port " + port);
				Thread.sleep(200);
			}
		}
		System.setProperty("modulesURL", "http://localhost:3003/index.json");
		Domain.main(new String[0]);
		char[] password = "KEYSTORE_PASSWORD".toCharArray();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(KeyStore.getInstance(new File("../lig.keystore"), password));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
		mario = token("mario" + run);
		anna = token("anna" + run);
	}

	@AfterAll
	static void ferma() {
		stubs.forEach(Process::destroy);
	}

	static boolean aperta(int port) {
		// Opening and closing a plain socket is enough to show that the port is listening.
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static String token(String user) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:8080/realms/test00/protocol/openid-connect/token"))
				.POST(BodyPublishers.ofString("grant_type=password&username=" + user + "&password=x")).build();
		return new JSONObject(client.send(req, BodyHandlers.ofString()).body()).getString("access_token");
	}

	static HttpResponse<String> chiama(String metodo, String path, String token, String body) throws Exception {
		// Each call gives up after 10 seconds, so a handler that never answers fails the test
		// instead of blocking it.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("https://localhost:3001" + path)).timeout(Duration.ofSeconds(10))
				.method(metodo, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// A null token sends no Authorization header, which the unauthorized test relies on.
		if (token != null) {
			req.header("Authorization", "Bearer " + token);
		}
		return client.send(req.build(), BodyHandlers.ofString());
	}

	static String domain(String nome) {
		return "{\"domain\":\"" + nome + "\"}";
	}

	// a new domain of mario's, with luigi as admin, anna as user, and the services luce (on two hosts) and sensore
	static String installa() throws Exception {
		String nome = "d" + run + "_" + domini++;
		String body = "{\"domain\":\"" + nome + "\",\"users\":[{\"user\":\"luigi" + run + "\",\"role\":\"A\"},{\"user\":\"anna" + run
				+ "\",\"role\":\"U\"}],\"services\":[\"luce\",\"sensore\"]}";
		assertEquals(200, chiama("POST", "/install/", mario, body).statusCode());
		return nome;
	}

	// the domain's entry in /secured/domains/ for that token's user, null when there is none
	static JSONObject dominio(String token, String nome) throws Exception {
		JSONArray lista = new JSONObject(chiama("GET", "/secured/domains/", token, null).body()).getJSONArray("response");
		for (int i = 0; i < lista.length(); i++) {
			if (lista.getJSONObject(i).getString("nome").equals(nome)) {
				return lista.getJSONObject(i);
			}
		}
		return null;
	}

	// a domain of mario's that the database holds and the cloud app doesn't, so the cloud app answers 404 for it
	static String soloNelDatabase(int stato) throws Exception {
		// This shares the domini counter with installa, so within a run the two never hand out the
		// same name.
		String nome = "d" + run + "_" + domini++;
		DBC.insertDom(nome);
		DBC.insertAmministra("mario" + run, nome);
		DBC.setStatoDomain(nome, stato);
		return nome;
	}

	// Start/StopHandler set the status after they answer
	static int stato(String nome, int atteso) throws Exception {
		// Polls up to 50 more times at 100 ms (about 5 seconds) and returns the last status read.
		// A status that never changes then fails assertEquals instead of hanging.
		int stato = dominio(mario, nome).getInt("stato");
		for (int i = 0; stato != atteso && i < 50; i++) {
			Thread.sleep(100);
			stato = dominio(mario, nome).getInt("stato");
		}
		return stato;
	}

	@Test
	void installForwardsEachServiceOnEachHost() throws Exception {
		String nome = installa();
		JSONObject ricevuto = null;
		for (String riga : Files.readAllLines(cloudapp.toPath())) {
			if (riga.startsWith("install ") && new JSONObject(riga.substring(8)).getString("domain").equals(nome)) {
				ricevuto = new JSONObject(riga.substring(8));
			}
		}
		Set<String> servizi = new HashSet<String>();
		JSONArray lista = ricevuto.getJSONArray("services");
		for (int i = 0; i < lista.length(); i++) {
			JSONObject s = lista.getJSONObject(i);
			assertTrue(s.getString("uri").startsWith(s.getString("service")));
			servizi.add(s.getString("service") + "@" + s.getString("host"));
		}
		// Three entries: luce on two hosts and sensore on one, so each service is forwarded once
		// for each host.
		assertEquals(Set.of("luce@Arduino1", "luce@Arduino2", "sensore@Arduino1"), servizi);
		// Both bodies must give 400 and leave no domain behind: one has no users or services, the
		// other names an unknown service.
		for (String body : new String[] {domain(nome + "x"), "{\"domain\":\"" + nome + "y\",\"users\":[],\"services\":[\"nessuno\"]}"}) {
			assertEquals(400, chiama("POST", "/install/", mario, body).statusCode(), body);
		}
		assertNull(dominio(mario, nome + "x"));
		assertNull(dominio(mario, nome + "y"));
		DBC.delDom(nome);
		assertEquals(409, chiama("POST", "/install/", mario, "{\"domain\":\"" + nome + "\",\"users\":[],\"services\":[]}").statusCode());
		assertNull(dominio(mario, nome));
	}

	@Test
	void domainsListsAdminsAndUsers() throws Exception {
		String nome = installa();
		assertEquals(Set.of("nome", "stato", "admin"), dominio(mario, nome).keySet());
		assertEquals(0, dominio(mario, nome).getInt("stato"));
		assertTrue(dominio(mario, nome).getBoolean("admin"));
		assertEquals(false, dominio(anna, nome).getBoolean("admin"));
	}

	@Test
	void servicesListsEachCatalogueNameOnce() throws Exception {
		List<Object> servizi = new JSONObject(chiama("GET", "/secured/services", anna, null).body()).getJSONArray("response").toList();
		assertTrue(servizi.containsAll(List.of("luce", "sensore", "allarme")));
		// Equal sizes mean no name appears twice in the list.
		assertEquals(new HashSet<Object>(servizi).size(), servizi.size());
	}

	@Test
	void priviledgesListsUsersAndRoles() throws Exception {
		String nome = installa();
		JSONArray lista = new JSONObject(chiama("GET", "/secured/priviledges?domain=" + nome, mario, null).body()).getJSONArray("response");
		Set<String> ruoli = new HashSet<String>();
		for (int i = 0; i < lista.length(); i++) {
			ruoli.add(lista.getJSONObject(i).getString("user") + ":" + lista.getJSONObject(i).getString("role"));
		}
		assertEquals(Set.of("mario" + run + ":A", "luigi" + run + ":A", "anna" + run + ":U"), ruoli);
	}

	@Test
	void startAndStopSetTheStatus() throws Exception {
		String nome = installa();
		assertEquals(200, chiama("POST", "/start/", mario, domain(nome)).statusCode());
		assertEquals(1, stato(nome, 1));
		assertEquals(200, chiama("POST", "/stop/", mario, domain(nome)).statusCode());
		assertEquals(0, stato(nome, 0));
		String spento = soloNelDatabase(0), acceso = soloNelDatabase(1);
		assertEquals(404, chiama("POST", "/start/", mario, domain(spento)).statusCode());
		assertEquals(404, chiama("POST", "/stop/", mario, domain(acceso)).statusCode());
		// Leaves time for any late status change before checking, since in the 200 case the status
		// changes only after the answer.
		Thread.sleep(500);
		assertEquals(0, dominio(mario, spento).getInt("stato"));
		assertEquals(1, dominio(mario, acceso).getInt("stato"));
	}

	@Test
	void deleteRemovesTheDomain() throws Exception {
		String nome = installa();
		assertEquals(200, chiama("POST", "/delete/", mario, domain(nome)).statusCode());
		assertNull(dominio(mario, nome));
		assertEquals(404, chiama("POST", "/delete/", mario, domain(nome)).statusCode());
		String soloNelDatabase = soloNelDatabase(0);
		assertEquals(404, chiama("POST", "/delete/", mario, domain(soloNelDatabase)).statusCode());
		assertNotNull(dominio(mario, soloNelDatabase));
	}

	@Test
	void missingOrAlteredTokenIsUnauthorized() throws Exception {
		// Putting anna's payload between mario's header and signature keeps a well-formed token
		// whose signature no longer matches, which must give 401.
		String[] m = mario.split("[.]"), a = anna.split("[.]");
		for (String[] c : contesti) {
			// Each POST gets a body, so the missing token is the only reason left for a 401.
			assertEquals(401, chiama(c[0], c[1], null, c[0].equals("POST") ? domain("x") : null).statusCode(), c[1]);
		}
		assertEquals(401, chiama("GET", "/secured/domains/", m[0] + "." + a[1] + "." + m[2], null).statusCode());
	}

	@Test
	void aBodyWithoutADomainIsABadRequest() throws Exception {
		for (String op : new String[] {"/install/", "/start/", "/stop/", "/delete/"}) {
			assertEquals(400, chiama("POST", op, mario, "{}").statusCode(), op);
		}
	}

	@Test
	void onlyAnAdminStartsStopsDeletesOrReadsPriviledges() throws Exception {
		String nome = installa();
		for (String op : new String[] {"/start/", "/stop/", "/delete/"}) {
			// anna only uses the domain, so every admin action gets 401 and the status stays 0.
			assertEquals(401, chiama("POST", op, anna, domain(nome)).statusCode(), op);
		}
		assertEquals(401, chiama("GET", "/secured/priviledges?domain=" + nome, anna, null).statusCode());
		assertEquals(0, dominio(mario, nome).getInt("stato"));
	}

	@Test
	void installingAnExistingDomainIsForbiddenDeletingAMissingOneNotFound() throws Exception {
		String nome = installa();
		// A name already held by another user's domain gives 403, while deleting a name that is
		// nowhere gives 404.
		assertEquals(403, chiama("POST", "/install/", anna, "{\"domain\":\"" + nome + "\",\"users\":[],\"services\":[]}").statusCode());
		assertEquals(404, chiama("POST", "/delete/", mario, domain("missing" + run)).statusCode());
	}

	@Test
	void wrongMethodIsRefusedAndOptionsAnswersCors() throws Exception {
		for (String[] c : contesti) {
			// Every path must refuse PUT with 405 and must answer OPTIONS without a token, with
			// the CORS headers.
			assertEquals(405, chiama("PUT", c[1], mario, null).statusCode(), c[1]);
			HttpResponse<String> options = chiama("OPTIONS", c[1], null, null);
			assertEquals(200, options.statusCode(), c[1]);
			assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			assertEquals("Content-Type,Authorization", options.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
		}
	}
}
