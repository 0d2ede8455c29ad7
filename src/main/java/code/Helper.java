/*
 * Shared utilities for the handlers: CORS responses, bearer-token extraction, query and body
 * parsing, and outbound JSON HTTP calls, plus the fixed service URLs. A handler typically calls
 * readBody, then checkTokenGetUser, and ends with exactly one sendCors. sendMessageToCloudapp
 * returns an open connection. The caller then reads its status, drains it with
 * getResponseFromConnection and disconnects it.
 */
package code;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressWarnings("restriction")
public class Helper {
	private static String keycloakRealm="test00";
	private static String keycloakURL="http://localhost:8080/";
	private static String cloudappURL="http://localhost:3002/";
	private static String selfURL="https://localhost:3001";
	/**
	 * Can be overridden at launch with the system property modulesURL.
	 */
	private static String modulesURL=System.getProperty("modulesURL", "https://repo.example/modules/-/raw/main/index.json");
	/**
	 * With a non-null resp the status sent is 200 regardless of code. With null, code is sent and
	 * a length of -1 tells the server there is no body. The headers must be added before
	 * sendResponseHeaders, because that call commits them.
	 */
	public static void sendCors(HttpExchange exchange, int code, String resp) throws IOException {
		Headers headers= exchange.getResponseHeaders();
		headers.add("Access-Control-Allow-Origin", "*");
        headers.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        headers.add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        if (resp==null) {
        	exchange.sendResponseHeaders(code, -1);
        }
        else {
	        // getBytes uses the platform default charset, and the declared length is taken from
	        // those same bytes.
	        byte [] bytes = resp.getBytes();
	        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
	        OutputStream os = exchange.getResponseBody();
	        os.write(bytes);
	        os.close();
        }
	}
	public static void sendCors(HttpExchange exchange, int code) throws IOException {
		sendCors(exchange, code, null);
	}
	public static void sendCors(HttpExchange exchange, String body) throws IOException {
		sendCors(exchange, HttpURLConnection.HTTP_OK, body);
	}
	public static String checkTokenGetUser(HttpExchange exchange) {
		List<String> auth = exchange.getRequestHeaders().get("Authorization");
		// A header value shorter than 7 characters cannot hold "Bearer " followed by a token.
		if(auth==null || auth.isEmpty() || auth.get(0).length()<7) {
			return null;
		}
		// strip the "Bearer " prefix
		String token = auth.get(0).substring(7);
		// A JWT has the form header.payload.signature. split drops trailing empty strings, so
		// "a.b." yields two parts and returns null.
		String[] parti = token.split("[.]");
		if(parti.length!=3) {
			return null;
		}
		String signature=parti[2];
		try {
			// Signature mismatches, network failures and parse failures all become null, and the
			// handlers answer each of them with 401.
			return TokenHandler.verificaToken(token, signature);
		} catch (NoSuchAlgorithmException | IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Splits on & and =, and a repeated key collects its values into a list. Example: "a=1&a=2&b"
	 * gives {a=[1,2], b=null}. If a key's first occurrence had no value, its later values are
	 * dropped, because null is neither a List nor a String. A null query throws
	 * IllegalArgumentException.
	 */
	public static Map<String, Object> parseQuery(String query) throws UnsupportedEncodingException {
	    Map<String, Object> result = new HashMap<>();
	    if (query == null) {
	      throw new IllegalArgumentException("Query string can't be null");
	    }
	    for (String param : query.split("[&]")) {
	      // For "a=b=c", the value kept is "b"; anything after a second '=' is ignored.
	      String pair[] = param.split("[=]");
	      String key = null;
	      String value = null;
	      if (pair.length > 0) {
	        // Keys and values are decoded with the platform's file.encoding property, not a fixed
	        // charset.
	        key = URLDecoder.decode(pair[0], System.getProperty("file.encoding"));
	      }
	      if (pair.length > 1) {
	        value = URLDecoder.decode(pair[1], System.getProperty("file.encoding"));
	      }
	      if (result.containsKey(key)) {
	        Object obj = result.get(key);
	        if (obj instanceof List<?>) {
	          @SuppressWarnings("unchecked")
	          List<String> values = (List<String>) obj;
	          values.add(value);
	        } else if (obj instanceof String) {
	          List<String> values = new ArrayList<>();
	          values.add((String) obj);
	          values.add(value);
	          result.put(key, values);
	        }
	      } else {
	        result.put(key, value);
	      }
	    }
	    return result;
	  }
	/**
	 * Reads single bytes until end of stream, then decodes them as UTF-8. On a read error the
	 * bytes read so far are returned, which can be an empty string.
	 */
	public static String readBody(InputStream is) {
		int temp;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			while((temp=is.read())!=-1) {
				buf.write(temp);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return buf.toString(StandardCharsets.UTF_8);
	}
	/**
	 * A leading slash on op is removed because cloudappURL already ends with '/', so "/start" and
	 * "start" both give the same URL. Writing the body sends the POST; the caller must read the
	 * status and disconnect.
	 */
	public static HttpURLConnection sendMessageToCloudapp(String op,String body) throws IOException {
		String partialurl=op;
		if(partialurl.startsWith("/")) {
			partialurl=partialurl.substring(1);
		}
		URL url=new URL(Helper.getCloudappURL()+partialurl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		Helper.setConnectionSettings(conn,"POST");
		// getOutputStream opens the connection, so every setting has to be applied before this
		// call.
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	    wr.write(body.getBytes(StandardCharsets.UTF_8));
	    wr.flush();
	    wr.close();
	    return conn;
	}
	public static void setConnectionSettings(HttpURLConnection conn, String method) throws IOException {
		conn.setRequestMethod(method);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		// GET callers never call getOutputStream, so their method stays GET despite doOutput.
		conn.setDoOutput(true);
		// Both timeouts are 5 seconds; exceeding either one throws SocketTimeoutException to the
		// caller.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);		
	}
	public static String getResponseFromConnection(HttpURLConnection conn) throws IOException {
		 // an error answer has its body, if any, on the error stream
		 InputStream is = conn.getResponseCode()<HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		 // When no stream is available, the result is an empty string.
		 if(is==null) {
			 return "";
		 }
		 BufferedReader in = new BufferedReader(new InputStreamReader(is));
	     String inputLine;
	     StringBuffer response = new StringBuffer();
	     // Lines are joined without separators, and decoding uses the platform default charset.
	     while ((inputLine = in.readLine()) != null) {
	        response.append(inputLine);
	     }
	     in.close();
	     return response.toString();
	}
	
	public static String getKeycloakRealm() {
		return keycloakRealm;
	}
	public static String getKeycloakURL() {
		return keycloakURL;
	}
	public static String getCloudappURL() {
		return cloudappURL;
	}
	public static String getSelfURL() {
		return selfURL;
	}
	public static String getModulesURL() {
		return modulesURL;
	}
}
