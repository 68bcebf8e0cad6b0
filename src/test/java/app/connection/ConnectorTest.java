package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.SmsManager;
import app.address.MessageConnection;
import app.address.TextMessage;
import app.sensor.MotionSensorApi;
import app.sensor.MotionSensorImpl;
import com.solsatra.android.wrapper.AppUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

    @Test
    public void httpGetsTheLoopbackServersAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress, so the
        // test needs no fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", exchange -> {
            // The body echoes the request method, so the assertion also shows that the connection
            // sends a GET when none is set.
            byte[] body = ("pong " + exchange.getRequestMethod()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpConnection connection = (HttpConnection) Connector.open(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ping");
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.openInputStream()) {
                assertEquals("pong GET", new String(in.readAllBytes(), "UTF-8"));
            }
            connection.close();
        } finally {
            // stop(0) shuts the server down at once, and the finally block makes this happen even
            // when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void httpsYieldsAnHttpsConnection() throws Exception {
        // Nothing is expected to listen on port 1; only the type of the returned handle is
        // checked.
        Connection handle = Connector.open("https://127.0.0.1:1/");
        assertTrue(handle instanceof HttpsConnection);
        handle.close();
    }

    @Test
    public void smsSendsTheTextToTheNumber() throws Exception {
        MessageConnection connection = (MessageConnection) Connector.open("sms://5550100");
        TextMessage message = (TextMessage) connection.newMessage("sms://5550100");
        message.setPayloadText("hello");
        connection.send(message);
        connection.close();

        // Robolectric's SmsManager shadow records the last text sent, so its destination and body
        // can be compared with what the connection was given.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
    }

    @Test
    public void sensorAddressYieldsTheMotionSensor() throws Exception {
        // AppUtils is given a set-up activity as its context before the sensor address is opened.
        AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        Connection handle = Connector.open("android://sensorinfo_JSR256_acceleration");
        assertTrue(handle instanceof MotionSensorApi);
        // assertSame shows that open hands out the shared MotionSensorImpl instance, not a new
        // object.
        assertSame(MotionSensorImpl.getInstance(), handle);
    }
}
