/*
 * Answers an authenticated GET with the catalogue's distinct module names, as a JSON array under
 * response. Any signed-in user may read it, and no domain rights are checked.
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
public class ServicesHandler implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method =exchange.getRequestMethod();
		if(method.compareToIgnoreCase("options")==0) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_OK);
			return;
		}
		if(method.compareToIgnoreCase("GET")!=0) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_BAD_METHOD);
			return;
		}
		// The method checks come first, so a wrong method gets 405 even when there is no token.
		String user=Helper.checkTokenGetUser(exchange);
		if(user==null) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		JSONObject jsonResp = new JSONObject();
		try {
			// A database or JSON failure ends in 500 with no body, so a partial list is never
			// sent.
			jsonResp.put("response", new JSONArray(DBC.getServices()));
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			Helper.sendCors(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}
		Helper.sendCors(exchange, HttpURLConnection.HTTP_OK, jsonResp.toString());
	}
}
