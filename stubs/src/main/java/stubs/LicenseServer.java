// Stand-in for the licence server (always refuses), on loopback; see the class comment and README.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server that LicenseManager.restoreLicense asks (setting license.url). It
 * runs on loopback with a free port and refuses every request: "REFUSED 2", no licence for this
 * device.
 */
public class LicenseServer {
    private final HttpServer server;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/restore", exchange -> {
            byte[] body = "REFUSED 2\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give as license.url. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/restore";
    }

    public void stop() {
        server.stop(0);
    }
}
