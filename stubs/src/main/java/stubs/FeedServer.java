// Stand-in for the billing feed server, on loopback; see the class comment and README.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the billing feed server that FakeIapManager reads (app property IAP-DynamicFeedURL,
 * setting iap.feed.url), on loopback with a free port. GET /feed?...&lang=xx answers the
 * catalogue below as the feed XML: per item its type, name, amounts, prices, discount, price
 * point, currency, formatted price and terms (in the asked language where it has them), with a
 * promotion that ends two hours after the server time.
 */
public class FeedServer
{
    /** type, price point, amount, price, discount percent */
    private static final Object[][] ITEMS = {
        {"Cash", 2, 120, 10000, 20}, {"Cash", 1, 50, 5000, 0}, {"Coin", 1, 500, 8000, 10},
    };
    private final HttpServer server;

    public FeedServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String terms = query.contains("lang=fr") ? "Achat unique, non remboursable." : "One-time purchase, not refundable.";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder("<feed><promo_endtime>")
                .append(format.format(new Date(now + 2 * 3600 * 1000))).append("</promo_endtime><server_time>")
                .append(format.format(new Date(now))).append("</server_time>");
        for (Object[] item : ITEMS)
        {
            int amount = (Integer) item[2], price = (Integer) item[3], discount = (Integer) item[4];
            xml.append("<content id=\"").append(item[0]).append(item[1]).append("\" type=\"").append(item[0]).append("\">")
                    .append("<field name=\"name\"><![CDATA[").append(amount).append(' ').append(item[0]).append("]]></field>")
                    .append("<field name=\"old_amount\">").append(amount * (100 - discount) / 100).append("</field>")
                    .append("<field name=\"amount\">").append(amount).append("</field>")
                    .append("<field name=\"old_price\">").append(price * 100 / (100 - discount)).append("</field>")
                    .append("<field name=\"effective_discount\">").append(discount).append("</field>")
                    .append("<price_point>").append(item[1]).append("</price_point>")
                    .append("<price>").append(price).append("</price><currency>VND</currency>")
                    .append("<formatted_price><![CDATA[").append(String.format("%,d", price)).append(" VND]]></formatted_price>")
                    .append("<tnc><![CDATA[").append(terms).append("]]></tnc></content>");
        }
        byte[] bytes = xml.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
