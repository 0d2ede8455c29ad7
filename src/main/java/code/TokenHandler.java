/*
 * Lists the caller's domains and verifies bearer tokens. A GET with a valid token gets
 * {"response": [...]}, with one object per domain holding "nome", "stato" and "admin"; user
 * domains come first, then admin domains. verificaToken fetches the realm's public certificates on
 * every call and picks the one whose kid matches the token header. It then checks the RS256
 * signature and returns the preferred_username claim.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import io.fusionauth.jwt.InvalidJWTSignatureException;
import io.fusionauth.jwt.Verifier;
import io.fusionauth.jwt.domain.Algorithm;
import io.fusionauth.jwt.domain.JWT;
import io.fusionauth.jwt.rsa.RSAVerifier;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("restriction")
public class TokenHandler implements HttpHandler {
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
		String user=Helper.checkTokenGetUser(exchange);
		if(user==null) {
			Helper.sendCors(exchange, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		JSONObject jsonResp = new JSONObject();
		JSONArray arrayResp = new JSONArray();
		try {
			// A domain present in both lists appears twice, once with admin false and once with
			// admin true.
			ArrayList<String> domains = DBC.getDomainsUser(user);
			for(String s:domains) {
				JSONObject j = new JSONObject();
				j.put("nome", s);
				j.put("stato", DBC.getDomain(s).getStatus());
				j.put("admin", false);
				arrayResp.put(j);
			}
			domains.clear();
			domains=DBC.getDomainsAdmin(user);
			for(String s:domains) {
				JSONObject j = new JSONObject();
				j.put("nome", s);
				j.put("stato", DBC.getDomain(s).getStatus());
				j.put("admin", true);
				arrayResp.put(j);
			}
			jsonResp.put("response", arrayResp);
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			Helper.sendCors(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}
		// Passing a body makes sendCors reply 200 with that JSON text.
		Helper.sendCors(exchange, HttpURLConnection.HTTP_OK, jsonResp.toString());
	}
	/**
	 * Returns the username, or null when the signature does not match. Because the certificates
	 * are fetched on every call, each authenticated request costs one extra HTTP round trip to the
	 * identity server.
	 */
	public static String verificaToken(String token, String signature) throws IOException, JSONException, NoSuchAlgorithmException {
		URL url=new URL(Helper.getKeycloakURL()+"realms/"+Helper.getKeycloakRealm()+"/protocol/openid-connect/certs");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		Helper.setConnectionSettings(conn,"GET");
		conn.getResponseCode();
        String json = Helper.getResponseFromConnection(conn);
		conn.disconnect();

		// The certs endpoint answers with a JSON key set whose "keys" array holds one entry per
		// signing key.
		JSONArray keys = new JSONObject(json).getJSONArray("keys");
		// the key that signed the token is the one with the kid of its header
		String kid = new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8)).optString("kid");
		// Starting from the first key means that if no kid matches, or the header has none, the
		// first key is used. If several keys match, the last one wins.
		JSONObject chiave = keys.getJSONObject(0);
		for(int i=0;i<keys.length();i++) {
			if(keys.getJSONObject(i).optString("kid").equals(kid)) {
				chiave = keys.getJSONObject(i);
			}
		}
		JSONArray x5c = chiave.getJSONArray("x5c");
		// x5c holds base64 DER certificates; wrapping the first one in PEM markers gives the form
		// RSAVerifier.newVerifier accepts.
		String cert = "-----BEGIN CERTIFICATE-----\n"+x5c.get(0).toString()+"\n-----END CERTIFICATE-----";
		Verifier verifier = RSAVerifier.newVerifier(cert);
		
		try {
			// signed part is header.payload
			String base = token.substring(0, token.lastIndexOf('.'));
			byte[] dato = base.getBytes(StandardCharsets.UTF_8);
			// The signature is base64url, and an invalid character makes the decoder throw
			// IllegalArgumentException.
			byte[] sign = Base64.getUrlDecoder().decode(signature);
			// Only InvalidJWTSignatureException becomes null; every other failure propagates to
			// the caller.
			verifier.verify(Algorithm.RS256, dato, sign);
		} catch(InvalidJWTSignatureException e) {
			return null;
		}
		// Decoding with the same verifier yields the claims, and any decoder exception propagates
		// to the caller.
		JWT jwt = JWT.getDecoder().decode(token, verifier);
		return jwt.getString("preferred_username");
	}

}
