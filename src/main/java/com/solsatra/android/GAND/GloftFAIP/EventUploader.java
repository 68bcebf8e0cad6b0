/*
 * Sends one HTTP request per instance at a time on a background thread and leaves the outcome in
 * public fields for the caller to poll. connect prepares a GET and connectPost a POST, whose JSON
 * body writeJson turns into a tagged binary stream; both start a worker that runs run, which opens
 * the connection, sends, checks the status and reads the body. While running is true, further
 * connect calls only check the session timeout and pause 50 ms, so callers repeat them until
 * isRunning is false and then read failed, responseCode, responseBytes and redirectUrl.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.connection.Connector;
import app.connection.HttpConnection;

import com.solsatra.android.wrapper.AppUtils;

public class EventUploader implements Runnable {
    /**
     * Opened only after a 200 or 304 status; closeConnection closes it and sets it to null.
     */
    private InputStream inputStream;
    /**
     * After a GET answered with 302 this holds the Location header, but after a successful read it
     * holds the whole response body as text.
     */
    public String redirectUrl;
    /**
     * Cleared when a request starts; set by run on any error, on a missing url or body, or on a
     * status other than 200 and 304.
     */
    public boolean failed;
    /**
     * When null, errors are only logged; otherwise each error kind is reported to it once while
     * the shared static flags stay set.
     */
    private RetryPolicy retryPolicy;
    private HttpConnection connection;
    /**
     * The response body is read in chunks of this many bytes, so a 40-byte body takes three reads
     * plus the one that returns -1.
     */
    private final int bufferSize = 16;
    public byte[] responseBytes;
    public int responseCode;
    private Thread worker;
    private String url;
    /**
     * Time of the first connect call in a polling sequence, with 0 meaning unset; it is compared
     * against sessionTimeoutMs while a request is running.
     */
    private long connectStartMs;
    /**
     * Value of the X-ETS-delay response header, or 0 when the header is absent.
     */
    public int serverDelay;
    public long serverDate;
    private String jsonBody;
    private OutputStream outputStream;
    /**
     * True for requests started by connectPost, which makes run POST to url plus "/binary" instead
     * of sending a GET.
     */
    private boolean binaryMode;
    private boolean running;
    /**
     * Set by closeConnection, which makes further calls to it do nothing; run checks it before
     * opening, before reading and between chunks, and stops early.
     */
    private boolean cancelled;
    public int attemptCount;
    public int errorCount;
    public static String userAgent;

    static  {
        // Sent as User-Agent only on GET requests; it is public and static, so a change affects
        // every instance.
        userAgent = "GLOTv3/";
    }
    /**
     * These three flags are shared by all instances and each keeps one kind of error from being
     * reported to a retry policy twice; run clears them when the policy's retry count is 0.
     */
    private static boolean reportedOpenError;
    private static boolean reportedConnectError;
    private static boolean reportedReadError;
    /**
     * Copied from NetworkConfig.requestTimeoutMs once when the class loads, so later changes to
     * that field do not reach this class.
     */
    private static final long sessionTimeoutMs;


    static {
        sessionTimeoutMs = NetworkConfig.requestTimeoutMs;
        reportedOpenError = false;
        reportedConnectError = false;
        reportedReadError = false;
    }

    public EventUploader() {
        worker = null;
        connection = null;
        inputStream = null;
        outputStream = null;
        binaryMode = false;
        running = false;
        cancelled = false;
        failed = false;
        attemptCount = 0;
        errorCount = 0;
        retryPolicy = null;
    }

    public EventUploader(RetryPolicy retryPolicy) {
        worker = null;
        connection = null;
        inputStream = null;
        outputStream = null;
        binaryMode = false;
        running = false;
        cancelled = false;
        failed = false;
        attemptCount = 0;
        errorCount = 0;
        this.retryPolicy = null;
        this.retryPolicy = retryPolicy;
    }

    /**
     * Layout: two marker bytes, the top-level key count, then each key followed by its value.
     * "events" is written as a counted array of counted objects, and each event's "data" object
     * gets its own count. A null json means jsonBody is used. A JSONException is printed and leaves
     * the stream partly written.
     */
    void writeJson(StreamWriter writer, String json) {
        // Two marker bytes begin every stream, before the key count.
        writer.writeByte(19);
        writer.writeByte(18);
        try {
            JSONObject root;
            if (json != null) {
                root = new JSONObject(json);
            } else {
                root = new JSONObject(this.jsonBody);
            }
            writer.writeInt(root.length(), true);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                writer.writeString(key);
                if (key.equals("events")) {
                    try {
                        JSONArray events = root.getJSONArray("events");
                        int length = events.length();
                        // Example: {"events":[{"a":1}]} becomes 19, 18, count 1, "events", 18,
                        // count 1, then for the event 2, 18, count 1, "a" and the int 1.
                        writer.writeByte(18);
                        writer.writeInt(length, true);
                        for (int i = 0; i < length; i++) {
                            JSONObject event = events.getJSONObject(i);
                            writer.writeByte(2);
                            writer.writeByte(18);
                            writer.writeInt(event.length(), true);
                            Iterator<String> eventKeys = event.keys();
                            while (eventKeys.hasNext()) {
                                String eventKey = eventKeys.next();
                                writer.writeString(eventKey);
                                if (eventKey.equals("data")) {
                                    JSONObject data = event.getJSONObject("data");
                                    writer.writeByte(18);
                                    writer.writeInt(data.length(), true);
                                    Iterator<String> dataKeys = data.keys();
                                    while (dataKeys.hasNext()) {
                                        String dataKey = dataKeys.next();
                                        writer.writeString(dataKey);
                                        // The encrypt flag is set for every data key but the
                                        // version key (isVersionKey), which stays plain.
                                        writeValue(data.get(dataKey), writer, !GlotTrackingManager.isVersionKey(dataKey));
                                    }
                                } else {
                                    // Event fields other than "data" are never written encrypted.
                                    writeValue(event.get(eventKey), writer, false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        writeValue(root.get(key), writer, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Write single JSON value to stream
    void writeValue(Object value, StreamWriter writer, boolean encrypt) {
        // Only Integer, Float and Double get numeric encodings; Long, Boolean and nested JSON
        // values fall through and are written as their toString text.
        if (value instanceof Integer) {
            writer.writeInt(((Integer) value).intValue(), false);
            return;
        }
        if (value instanceof Float) {
            writer.writeFloat(((Float) value).floatValue());
            return;
        }
        if (value instanceof Double) {
            writer.writeDouble(((Double) value).doubleValue());
            return;
        }
        String str = value.toString();
        boolean encrypted = false;
        // The prefix is 19 characters long, so "JavaGLOTv3Encryptedabc" becomes "abc" and is
        // written with writeString even when encrypt is true, which keeps a marked value from
        // being encrypted again.
        if (str.startsWith("JavaGLOTv3Encrypted")) {
            encrypted = true;
            str = str.substring(19);
        }
        if (encrypt && !encrypted) {
            writer.writeEncryptedString(str);
        } else {
            writer.writeString(str);
        }
    }

    /**
     * Clears the results of the previous request so a new one cannot read stale values.
     */
    public void reset() {
        closeConnection();
        redirectUrl = null;
        responseBytes = null;
    }

    /**
     * Because it is synchronized and guarded by cancelled, the teardown runs once per request;
     * connect and connectPost clear cancelled after calling reset so the next request can be
     * closed again. Each stream is closed in its own try, so a failure on one does not skip the
     * others.
     */
    public synchronized void closeConnection() {
        if (!cancelled) {
            cancelled = true;
            if (connection != null) {
                try {
                    synchronized (this.connection) {
                        inputStream.close();
                    }
                } catch (Exception ignore) {
                }
                try {
                    synchronized (this.connection) {
                        connection.close();
                    }
                } catch (Exception ignore2) {
                }
                try {
                    synchronized (this.outputStream) {
                        outputStream.close();
                    }
                } catch (Exception ignore3) {
                }
                outputStream = null;
            }

            inputStream = null;
            connection = null;
            running = false;


            // Runs on every teardown that gets past the cancelled check, even when no connection
            // was ever opened.
            AppUtils.resetConnectionState();
        }
    }

    public boolean isRunning() {
        return running;
    }

    // send a GET request (no JSON body, just URL and endpoint)
    public void connect(String baseUrl, String endpoint) {
        // The first call of a polling sequence records its start time.
        if (connectStartMs == 0L) connectStartMs = System.currentTimeMillis();

        if (running) {
            try {
                // check if we timed out
                if (System.currentTimeMillis() - connectStartMs > sessionTimeoutMs) {
                    connectStartMs = 0L;
                    closeConnection();
                }
                synchronized (this) {
                    // Blocks the calling thread for about 50 ms, which throttles callers that poll
                    // in a loop.
                    this.wait(50L);
                }
            } catch (Exception ignore) {}
        } else {
            // A request closed by the timeout or by a caller may still have its worker inside run.
            // Joining it before anything is set keeps two workers from sharing this object's
            // fields.
            if (this.worker != null) {
                try {
                    this.worker.join();
                } catch (Exception ignore) {}
            }

            // Clears the start time so the next polling sequence measures from its own first call.
            connectStartMs = 0L;
            FileUtils.log("CONNECT TO SERVER: " + baseUrl + endpoint);

            binaryMode = false;
            // reset can call closeConnection, which sets running to false and cancelled to true,
            // so those two fields must be set only after it.
            reset();
            this.running = true;
            this.cancelled = false;
            url = baseUrl + endpoint;

            this.failed = false;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public void connectPost(String postUrl, String jsonPayload) {
        if (connectStartMs == 0) connectStartMs = System.currentTimeMillis();

        if (running) {
            try {
                if (System.currentTimeMillis() - connectStartMs > sessionTimeoutMs) {
                    connectStartMs = 0L;
                    closeConnection();
                }
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (this.worker != null) {
                // if a previous worker existed, wait for it to finish
                try {
                    this.worker.join();
                } catch (Exception ignore) {}
            }

            connectStartMs = 0L;
            FileUtils.log("CONNECT TO SERVER: " + postUrl + "\t" + jsonPayload);

            // set binary mode - sends gl-stream
            binaryMode = true;
            // reset may call resetConnectionState a second time through closeConnection.
            AppUtils.resetConnectionState();
            reset();

            this.running = true;
            this.cancelled = false;
            this.url = postUrl;
            this.jsonBody = jsonPayload;

            this.failed = false;

            // start a new background thread for sending data
            worker = new Thread(this);
            worker.start();
        }
    }

    @Override
    public void run() {
        // Without a url there is nothing to open, so the request ends as failed right away.
        if (this.url == null) {
            this.failed = true;
            this.closeConnection();
            this.running = false;
            return;
        }
        if (this.binaryMode && this.jsonBody == null) {
            this.failed = true;
            this.closeConnection();
            this.running = false;
            return;
        }
        try {
            this.failed = false;
            if (this.cancelled) {
                this.running = false;
                return;
            }
            if (this.binaryMode) {
                // The url field itself is changed, so the stored url includes the suffix
                // afterwards.
                this.url = this.url + "/binary";
            }
            connection = (HttpConnection) Connector.open(url);
        } catch (Exception e) {
            this.failed = true;
            this.running = false;
            FileUtils.log("[Network]: (!) Failed on open HTTP connection!");
            FileUtils.log(Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
            return;
        }

        // A retry count of 0 clears all three static flags, so each error kind can be reported
        // again.
        if (this.retryPolicy != null) {
            FileUtils.log("[Retries]: " + this.retryPolicy.getRetryCount());
            if (this.retryPolicy.getRetryCount() == 0) {
                EventUploader.reportedOpenError = false;
                EventUploader.reportedConnectError = false;
                EventUploader.reportedReadError = false;
            }
        }
        try {
            this.connection.setRequestProperty("Connection", "close");
            if (!this.binaryMode) {
                if (userAgent != null) {
                    this.connection.setRequestProperty("User-Agent", userAgent);
                }
                // Only GET urls containing this path get the extra mimetype header.
                if (this.url.contains("/assign_global_id/?")) {
                    this.connection.setRequestProperty("X-GL-mimetype", "json");
                }
            }
            if (this.binaryMode) {
                this.connection.setRequestMethod("POST");
                // The body is built in three stages: writeJson encodes jsonBody,
                // FileUtils.encodeStream transforms that into inner, and the framed result is a
                // ChecksumWriter block holding the SHA-1 hex of inner, followed by inner itself.
                ByteArrayOutputStream jsonBuf = new ByteArrayOutputStream();
                this.writeJson(new StreamWriter(jsonBuf), null);
                ByteArrayOutputStream inner = new ByteArrayOutputStream();
                FileUtils.encodeStream(jsonBuf, inner);
                ByteArrayOutputStream framed = new ByteArrayOutputStream();
                StreamWriter w = new StreamWriter(framed);
                new ChecksumWriter(AppUtils.sha1Hex(inner.toByteArray())).writeTo(w);
                framed.write(inner.toByteArray());
                byte[] data = framed.toByteArray();
                // This header carries the SHA-1 of the whole framed body, while the checksum block
                // inside covers only inner.
                this.connection.setRequestProperty("X-ETS-sha1", AppUtils.sha1Hex(data));
                this.connection.setRequestProperty("Content-Type", "application/gl-stream");
                int len = data.length;
                // Content-Length is the framed length, which matches exactly the bytes written
                // just below.
                this.connection.setRequestProperty("Content-Length", String.valueOf(len));
                this.outputStream = this.connection.openOutputStream();
                this.outputStream.write(data, 0, len);
                this.outputStream.flush();
            } else {
                this.connection.setRequestMethod("GET");
            }
        } catch (Exception e) {
            this.failed = true;
            this.closeConnection();
            this.running = false;
            FileUtils.log("[Network]: (!) Failed on writing outputstream!");
            e.printStackTrace();
            if (this.retryPolicy != null && !EventUploader.reportedOpenError) {
                EventUploader.reportedOpenError = true;
                this.retryPolicy.reportError(1403, "[Network]: (!) Failed on writing outputstream!");
            }
            return;
        }
        try {
            // The response code, date and delay header are read together; a failure in any of them
            // is reported as a connect error.
            this.responseCode = this.connection.getResponseCode();
            this.serverDate = this.connection.getDate();
            this.serverDelay = this.connection.getHeaderFieldInt("X-ETS-delay", 0);
        } catch (Exception e) {
            this.failed = true;
            this.closeConnection();
            this.running = false;
            FileUtils.log("[Network]: (!) Failed on connecting to endpoint!");
            e.printStackTrace();
            FileUtils.log(Arrays.toString(e.getStackTrace()));
            if (this.retryPolicy != null && !EventUploader.reportedConnectError) {
                EventUploader.reportedConnectError = true;
                this.retryPolicy.reportError(1402, "[Network]: (!) Failed on connecting to endpoint!");
            }
            return;
        }
        // Only 200 and 304 count as success; a 302 stores its Location only for GET requests, and
        // every other status ends as failed without reading the body.
        if (this.responseCode != 200 && this.responseCode != 304) {
            if (!this.binaryMode && this.responseCode == 302) {
                try {
                    this.redirectUrl = this.connection.getHeaderField("Location");
                } catch (Exception e) {
                    FileUtils.log("Cannot get redirect url");
                }
            }
            this.failed = true;
            this.closeConnection();
            this.running = false;
            return;
        }
        if (this.cancelled) {
            this.running = false;
            return;
        }
        try {
            synchronized (this.connection) {
                this.inputStream = this.connection.openInputStream();
            }
            Thread.yield();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] chunk = new byte[bufferSize];
            boolean hasMore = true;

            // Reads until the stream returns -1; a return from inside this try still runs the
            // finally block, where closeConnection does nothing because cancelled is already set.
            while (hasMore) {
                if (this.cancelled) {
                    this.running = false;
                    return;
                }
                int len = this.inputStream.read(chunk, 0, chunk.length);
                if (len != -1) {
                    response.write(chunk, 0, len);
                } else {
                    hasMore = false;
                }
            }

            // ByteArrayOutputStream.toString decodes with the platform default charset, while
            // responseBytes keeps the raw bytes.
            this.redirectUrl = response.toString();
            this.responseBytes = response.toByteArray();
        } catch (Exception e) {
            // closeConnection is not called here because the finally block below does it.
            this.failed = true;
            this.running = false;
            FileUtils.log("[Network]: (!) Failed on reading content body!");
            e.printStackTrace();
            if (this.retryPolicy != null && !EventUploader.reportedReadError) {
                EventUploader.reportedReadError = true;
                this.retryPolicy.reportError(1409, "[Network]: (!) Failed on reading content body!");
            }
        } finally {
            this.closeConnection();
        }
    }


}
