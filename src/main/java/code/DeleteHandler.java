/*
 * Handles domain deletion. Preflight OPTIONS gets 200 and other non-POST methods get 405. A POST
 * must carry a valid bearer token and name an existing domain that the caller administers. The
 * unchanged body is then forwarded to the cloud app's delete endpoint, and the cloud app's status
 * code is relayed to the client.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("restriction")
public class DeleteHandler implements HttpHandler {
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
		// The body is kept as a raw string because the same text is later posted to the cloud app
		// without changes.
		String body= Helper.readBody(exchange.getRequestBody());
		
		String user=Helper.checkTokenGetUser(exchange);
		if(user==null) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		String domain=null;
		try {
			JSONObject obj = new JSONObject(body);
			domain = obj.getString("domain");
			// Existence is checked before ownership, so an unknown name returns 404 rather than
			// 401.
			if(DBC.getDomain(domain)==null) {
				Helper.sendCors(exchange, HttpURLConnection.HTTP_NOT_FOUND);
				return;
			}
			ArrayList<String> domainAdmin=DBC.getDomainsAdmin(user);
			if(!domainAdmin.contains(domain)) {
				Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
				return;
			}
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			// A database failure maps to 500; malformed JSON or a missing "domain" key maps to
			// 400.
			Helper.sendCors(exchange, e instanceof SQLException ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}
		HttpURLConnection connection = Helper.sendMessageToCloudapp("delete", body);
		int code = connection.getResponseCode();
		// The cloud app's reply body is read and discarded; only its status code is used.
		Helper.getResponseFromConnection(connection);
		connection.disconnect();
		// the domain leaves the database only once the cloud app has deleted it
		if(code==HttpURLConnection.HTTP_OK) {
			DBC.delDom(domain);
		}
		Helper.sendCors(exchange, code);
	}

}
