// Stand-in for the billing server (always answers unpaid), on loopback; see the class comment and README.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the billing server that UmpPayment asks (the addresses of assets/IAP_profiles,
 * setting billing.url), on loopback with a free port. Every purchase, SMS check and purchase check
 * is answered unpaid: "FAILURE|402". Each request is kept with its parameters.
 */
public class BillingServer
{
    public static final String UNPAID = "FAILURE|402";

    private final HttpServer server;
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    public BillingServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The answer to a request on path with its parameters. */
    protected String answer(String path, Map<String, String> params)
    {
        return UNPAID;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        requests.add(params);
        byte[] bytes = answer(path, params).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
