/*
 * Builds an application/x-www-form-urlencoded body from key/value pairs and posts it to the server
 * URL read from PrefsStore at construction. Callers call putString once per field, then execute or
 * executeForJson. executeForJson parses the body and turns every failure into null. Nothing clears
 * the form, so each client serves one request.
 */
package app.prefs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * One form-encoded POST of the put strings to the server URL. Call execute off the main thread.
 */
public class NetworkClient {

    private final String serverUrl;
    /**
     * Holds key=value pairs joined by '&', with each side already URL-encoded.
     */
    private final StringBuilder form = new StringBuilder();

    public NetworkClient(Context context) {
        serverUrl = new PrefsStore(context).getServerUrl();
    }

    public void putString(String key, String value) {
        try {
            // Puts '&' only between pairs: putString("a", "1") then putString("b", "x y") yields
            // a=1&b=x+y.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the JVM, and rethrowing unchecked spares callers a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the answer's body, or null when the request fails.
     */
    public String execute() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Allows 15 s to connect and 15 s per read. A timeout is an IOException, so it ends in
            // the null return below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as a failed request.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of input, so one next() returns the
                // whole body. An empty body takes the other branch.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the answer as JSON, or null when the request fails or the answer is no JSON.
     */
    public JSONObject executeForJson() {
        String result = execute();
        try {
            // A body that is not a JSON object, such as an array or plain text, throws
            // JSONException and also gives null.
            return result == null ? null : new JSONObject(result);
        } catch (JSONException e) {
            return null;
        }
    }
}
