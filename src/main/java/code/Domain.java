/*
 * Starts the HTTPS server on the port below using a TLS context built from a JKS keystore file.
 * Before it listens, it fetches the module index JSON and passes each entry to riempiModuli, which
 * stores a name and host per module through DBC.fillModules. It then registers the handlers on a
 * cached thread pool. Any failure before server.start(), such as a network or JSON error, lands in
 * the same catch, so the server does not start.
 */
package code;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import db.DBC;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("restriction")
public class Domain {
	/**
	 * The same port number appears in Helper's self URL, so the two values must change together.
	 */
	public static int port=3001;
	public static void main(String[] args) throws IOException, JSONException {
		ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port),0);
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
            char[] password = "KEYSTORE_PASSWORD".toCharArray(); 
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The path is relative to the working directory, and the same password opens both the
            // store and its keys.
            FileInputStream fis = new FileInputStream("../lig.keystore");
            keyStore.load(fis, password);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, password);
            // Trust material comes from the same keystore as the server key.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(keyStore);
			sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
			server.setHttpsConfigurator (new HttpsConfigurator(sslContext) {
				// Each handshake gets the context's default parameters, so client certificates are
				// not requested.
				public void configure(HttpsParameters params) {
					SSLContext c = getSSLContext();
					SSLParameters sslparams = c.getDefaultSSLParameters() ;
					params.setSSLParameters(sslparams);
				}
			});
		
			URL url=new URL(Helper.getModulesURL());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
			Helper.setConnectionSettings(conn,"GET");
			// Reading the status first lets getResponseFromConnection choose the error stream for
			// codes of 400 and up.
			conn.getResponseCode();
	        String json = Helper.getResponseFromConnection(conn);
			conn.disconnect();
			// Expects an object whose "response" key is an array of file names; a JSONException
			// here aborts startup.
			riempiModuli(json);
			
			// A cached pool reuses idle threads and otherwise creates a new thread for each
			// concurrent request.
			server.setExecutor(threadPoolExecutor);
			server.createContext("/install/", new InstallHandler());
			server.createContext("/start/", new StartHandler());
			server.createContext("/stop/", new StopHandler());
			server.createContext("/delete/", new DeleteHandler());
			server.createContext("/secured/domains/", new TokenHandler());
			server.createContext("/secured/services", new ServicesHandler());
			server.createContext("/secured/priviledges", new PriviledgesHandler());
			server.start();
			System.out.println("Domain in ascolto su " + Helper.getSelfURL());
		} catch (Exception e){
			System.out.println("Failed to create HTTPS server on port " + port + Helper.getSelfURL());
			e.printStackTrace();
		}
	}

	/**
	 * Registers each index entry as a module. Example: "lamp-hostA.ino" loses its last four
	 * characters to become "lamp-hostA", which splits into name "lamp" and host "hostA". The entry
	 * "lamp.ino" has no dash and gets the default host. An entry shorter than four characters
	 * makes substring throw.
	 */
	private static void riempiModuli(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		JSONArray indexUrls=obj.getJSONArray("response");
		String[] moduli =new String[indexUrls.length()];
		for(int i=0;i<indexUrls.length();i++) {
			moduli[i] = indexUrls.getString(i);
		}
		for(int i=0;i<moduli.length;i++) {
			// file name without its 4-character extension, split as name-host
			String[] parti = moduli[i].substring(0,moduli[i].length()-4).split("-");
			for(int j=0;j<parti.length;j++) {
				// With more than one dash, only the first two pieces are used, so "a-b-c.ino"
				// gives name "a" and host "b".
				if(parti.length>1) {
					String nome = parti[0];
					String host = parti[1];
					try {
						DBC.fillModules(nome, host, moduli[i]);
					} catch (SQLException | JSONException e) {
						e.printStackTrace();
					}
				} else {
					String nome = parti[0];
					try {
						// Without a dash, the module is stored under a fixed default host name.
						DBC.fillModules(nome, "Arduino1", moduli[i]);
					} catch (SQLException | JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
