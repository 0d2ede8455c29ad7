/*
 * Installs a new domain. A name that already exists gets 403. Otherwise it records the domain,
 * makes the caller its administrator and registers the listed users. Each requested service is
 * expanded into one entry per host, and the rewritten body is posted to the cloud app's install
 * endpoint. A database or JSON failure after the insert, or a non-200 reply from the cloud app,
 * removes the domain again through DBC.delDom.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("restriction")
public class InstallHandler implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method =exchange.getRequestMethod();
		if(method.compareToIgnoreCase("options")==0) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_OK);
			return;
		}
		if(method.compareToIgnoreCase("POST")!=0) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_BAD_METHOD);
			return;
		}
		String body= Helper.readBody(exchange.getRequestBody());
		
		String user=Helper.checkTokenGetUser(exchange);
		if(user==null) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		// Declared outside the try so the second block and the rollback can reuse the parsed body.
		JSONObject obj = null;
		try {
			obj = new JSONObject(body);
			String domain = obj.getString("domain");
			if(DBC.getDomain(domain)!=null) {
				Helper.sendCors(exchange, HttpURLConnection.HTTP_FORBIDDEN);
				return;
			}
		} catch (JSONException | SQLException e) {
			e.printStackTrace();
			Helper.sendCors(exchange, e instanceof SQLException ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}
		try {
			String domain = obj.getString("domain");
			DBC.insertDom(domain);
			// The caller always becomes administrator, and their own entry in "users" is skipped,
			// so it cannot change this role.
			DBC.insertAmministra(user,domain);
			JSONArray users = obj.getJSONArray("users");
			for(int i=0;i<users.length();i++) {
				JSONObject utente = users.getJSONObject(i);
				String us = utente.getString("user");
				if(!user.equals(us)) {
					// Role "A" grants administration and "U" plain use. Any other role is only
					// logged to stderr, and that user is not recorded.
					if(utente.getString("role").equals("A")) {
						DBC.insertAmministra(us,domain);
					} else if(utente.getString("role").equals("U")) {
						DBC.insertUsa(us,domain);
					} else {
						System.err.println(utente.toString());
					}
				}
			}
			JSONArray services = obj.getJSONArray("services");
			ArrayList<String> voci=new ArrayList<String>();
			for(int i=0;i<services.length();i++) {
				voci.addAll(DBC.insertService(domain,services.getString(i)));
			}
			// entries have the form "service---host"
			HashMap<String, ArrayList<String>> hostPerServizio = new HashMap<String, ArrayList<String>>();
			// Groups the "service---host" entries by service; for example, "temp---h1" and
			// "temp---h2" give temp -> [h1, h2].
			for(String voce:voci) {
				String[] p = voce.split("---");
				String servizio=p[0];
				String host=p[1];
				ArrayList<String> hosts;
				if(hostPerServizio.containsKey(servizio)) {
					hosts=hostPerServizio.get(servizio);
				} else {
					hosts= new ArrayList<String>();
					hostPerServizio.put(servizio, hosts);
				}
				hosts.add(host);
			}
			JSONArray serviziHost = new JSONArray();
			// Follows the request's service order and emits one object per host.
			for(int i=0;i<services.length();i++) {
				String servizio = services.getString(i);
				ArrayList<String> hosts=hostPerServizio.get(servizio);
				if(hosts==null) {
					// A requested service with no host entries becomes a JSONException, which
					// leads to rollback and a 400 reply.
					throw new JSONException("servizio non in catalogo: "+servizio);
				}
				for(String h:hosts) {
					JSONObject ob = new JSONObject();
					ob.put("host", h);
					ob.put("service", servizio);
					ob.put("uri", DBC.getURI(servizio));
					serviziHost.put(ob);
				}
			}
			// Replaces the plain name list, so the cloud app receives host, service and uri for
			// each pair.
			obj.put("services", serviziHost);
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			// Removes the rows inserted above. getString cannot fail here, because the first block
			// already read "domain" successfully.
			DBC.delDom(obj.getString("domain"));
			Helper.sendCors(exchange, e instanceof SQLException ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}
		HttpURLConnection connection = Helper.sendMessageToCloudapp("install", obj.toString());
		int code = connection.getResponseCode();
		Helper.getResponseFromConnection(connection);
		connection.disconnect();
		// A failed install at the cloud app leaves no database trace of the domain.
		if(code!=HttpURLConnection.HTTP_OK) {
			DBC.delDom(obj.getString("domain"));
		}
		Helper.sendCors(exchange, code);
	}
}
