/*
 * Answers an authenticated GET for one domain's members. Only a user who administers the domain
 * named in the query gets an answer: every admin with role A, then every user with role U, in one
 * JSON array under response.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("restriction")
public class PriviledgesHandler implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method =exchange.getRequestMethod();
		// OPTIONS is answered before the token check, so a CORS preflight sent without an
		// Authorization header still gets 200.
		if(method.compareToIgnoreCase("options")==0) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_OK);
			return;
		}
		if(method.compareToIgnoreCase("GET")!=0) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_BAD_METHOD);
			return;
		}
		String user=Helper.checkTokenGetUser(exchange);
		if(user==null) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		String domain=(String) Helper.parseQuery(exchange.getRequestURI().getRawQuery()).get("domain");
		JSONObject jsonResp = new JSONObject();
		JSONArray arrayResp = new JSONArray();
		try {
			// Being a user of the domain is not enough. Only names in the domain's admin list
			// pass, and anyone else gets 401 rather than 403.
			if(!DBC.getDomainsAdmin(user).contains(domain)) {
				Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
				return;
			}
			for(String s:DBC.getUsersAdmin(domain)) {
				arrayResp.put(new JSONObject().put("user", s).put("role", "A"));
			}
			for(String s:DBC.getUsersUser(domain)) {
				arrayResp.put(new JSONObject().put("user", s).put("role", "U"));
			}
			jsonResp.put("response", arrayResp);
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			Helper.sendCors(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}
		Helper.sendCors(exchange, HttpURLConnection.HTTP_OK, jsonResp.toString());
	}
}
