// Stand-in for the tracking server, on loopback; see the class comment and README.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the tracker's servers (settings tracking.time.url and tracking.config.url), on
 * loopback with a free port. It answers the server-time request (GET /locate/auth), the data-centre
 * URL request (GET /config/{app}/datacenters/{dc}/urls, pointing at itself), the device-id request
 * (GET /gdid/assign_global_id/?..., one id per hdidfv) and takes event packages (POST /ets/binary):
 * it checks X-ETS-sha1 against the body and the package's checksum against its stream, reads the
 * events from the binary stream (see StreamWriter) and prints what it got. It answers a package
 * with the status in status and the remote config in config.
 */
public class TrackingServer {
    /** The packages taken, in order; events are under "events", encrypted strings keep their prefix. */
    public final List<Map<String, Object>> packages = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 200;
    public volatile String config = "";
    private final Map<String, String> gdids = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/locate/auth", exchange -> answer(exchange, 200, "{}"));
        server.createContext("/config/", exchange -> {
            System.out.println("[tracking stand-in] data-centre URLs asked: " + exchange.getRequestURI());
            answer(exchange, 200, "{\"etsv2\":\"" + base() + "/ets\",\"gdid\":\"" + base() + "/gdid\"}");
        });
        server.createContext("/gdid/assign_global_id/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String vendor = query.replaceAll(".*hdidfv=([^&]*).*", "$1");
            String gdid = gdids.computeIfAbsent(vendor, v -> UUID.randomUUID().toString());
            System.out.println("[tracking stand-in] device id " + gdid + " for " + query);
            answer(exchange, 200, "{\"gdid\":\"" + gdid + "\"}");
        });
        server.createContext("/ets/binary", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!sha1Hex(body).equals(exchange.getRequestHeaders().getFirst("X-ETS-sha1"))) {
                System.out.println("[tracking stand-in] package refused: X-ETS-sha1 does not match its body");
                answer(exchange, 400, "");
                return;
            }
            Map<String, Object> pack = readPackage(body);
            if (pack == null) {
                System.out.println("[tracking stand-in] package refused: its checksum does not match its stream");
                answer(exchange, 400, "");
                return;
            }
            packages.add(pack);
            System.out.println("[tracking stand-in] package " + pack.get("uuid") + ": "
                    + ((List<?>) pack.get("events")).size() + " events, types " + types(pack) + "; answer " + status);
            exchange.getResponseHeaders().add("X-ETS-delay", "0");
            answer(exchange, status, config);
        });
        server.start();
    }

    /** The address to give as tracking.time.url; tracking.config.url is this and "/config/". */
    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The types of the package's events, in order. */
    public static List<Object> types(Map<String, Object> pack) {
        List<Object> types = new ArrayList<>();
        for (Object event : (List<?>) pack.get("events"))
            types.add(((Map<?, ?>) event).get("type"));
        return types;
    }

    /** The types of all events taken so far. */
    public List<Object> eventTypes() {
        List<Object> types = new ArrayList<>();
        synchronized (packages) {
            for (Map<String, Object> pack : packages)
                types.addAll(types(pack));
        }
        return types;
    }

    /** Reads a package body: the checksum, then the deflated stream; null when the checksum does not match. */
    public static Map<String, Object> readPackage(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String checksum = (String) readValue(in);
        byte[] inner = in.readAllBytes();
        if (!checksum.equals(sha1Hex(inner)))
            return null;
        DataInputStream stream = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(inner)));
        if (stream.readByte() != 19 || stream.readByte() != 18)
            throw new IOException("not an event package");
        return readPairs(stream);
    }

    private static Map<String, Object> readPairs(DataInputStream in) throws IOException {
        Map<String, Object> pairs = new LinkedHashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            String key = (String) readValue(in);
            if (key.equals("events")) {
                in.readByte();
                List<Object> events = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--)
                    events.add(readValue(in));
                pairs.put(key, events);
            } else {
                pairs.put(key, readValue(in));
            }
        }
        return pairs;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 2: // an element of the events: an object
                in.readByte();
                return readPairs(in);
            case 3:
                return in.readInt();
            case 4:
                return in.readFloat();
            case 5:
                return in.readDouble();
            case 6:
                return readText(in);
            case 7:
                return "JavaGLOTv3Encrypted" + readText(in);
            case 18:
                return readPairs(in);
            default:
                throw new IOException("unknown tag " + tag);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String sha1Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
