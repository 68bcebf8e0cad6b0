// Stand-in for the profile server, on loopback; see the class comment and README.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the profile server (a game's server), on loopback with a free port; the app's
 * setting profile.url points at url(). It keeps one JSON profile per user key in memory, under
 * /profiles/KEY:
 *   GET     the profile, or 404 when there is none
 *   POST    ?action=set|merge[&field=NAME]: the body (JSON) becomes the whole profile (set),
 *           is merged into it key by key (merge), or becomes the value of one field
 *   DELETE  removes the profile, or 404 when there is none
 * Each request is logged with its status.
 */
public class ProfileServer
{
    private final HttpServer server;
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public ProfileServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/profiles/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored profile of key as JSON text, or null. */
    public String profile(String key)
    {
        JSONObject profile = profiles.get(key);
        return profile == null ? null : profile.toString();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String key = exchange.getRequestURI().getPath().substring("/profiles/".length());
        String action = null, field = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
            if (pair.startsWith("action=")) action = value;
            if (pair.startsWith("field=")) field = value;
        }
        String body = read(exchange.getRequestBody());
        JSONObject profile = profiles.get(key);
        int status = 200;
        String answer = "";
        try
        {
            if (method.equals("GET") || method.equals("DELETE"))
            {
                if (profile == null) status = 404;
                else if (method.equals("GET")) answer = profile.toString();
                else profiles.remove(key);
            }
            else if (method.equals("POST") && field != null)
            {
                profile = profile == null ? new JSONObject() : profile;
                profile.put(field, value(body));
                profiles.put(key, profile);
            }
            else if (method.equals("POST") && ("set".equals(action) || "merge".equals(action)))
            {
                JSONObject sent = new JSONObject(body);
                if (profile == null || action.equals("set")) profile = new JSONObject();
                for (Iterator<String> it = sent.keys(); it.hasNext();)
                {
                    String name = it.next();
                    profile.put(name, sent.get(name));
                }
                profiles.put(key, profile);
            }
            else status = 400;
        }
        catch (JSONException e)
        {
            status = 400;
        }
        log.add(method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** A field's text as a JSON value (number, object, ...), else as the plain string. */
    private static Object value(String text)
    {
        try
        {
            Object value = new JSONTokener(text).nextValue();
            if (!(value instanceof String)) return value;
        }
        catch (JSONException e)
        {
        }
        return text;
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) != -1;) bytes.write(chunk, 0, n);
        return bytes.toString("UTF-8");
    }
}
