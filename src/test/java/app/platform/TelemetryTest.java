package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import encoders.DataEncoder;

import errors.EncodingException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import json.JsonEncoderConfig;

import metrics.ClientMetrics;
import metrics.DropReason;

import model.RequestBatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scheduling.MetricsUploader;
import scheduling.Rescheduler;

import store.EventStore;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    final EventStore store = new EventStore(RuntimeEnvironment.getApplication(), "events.db", () -> 10_000_000L,
            new EventStore.Config(3_600_000L));
    final SQLiteDatabase database = store.getDatabase();
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    long count(String query) {
        return DatabaseUtils.longForQuery(database, query, null);
    }

    @Test
    public void kind1ReadsTheDropCountersPerSource() {
        store.recordDropped(3, DropReason.MESSAGE_TOO_OLD, "vpn");
        store.recordDropped(2, DropReason.MESSAGE_TOO_OLD, "vpn");
        database.execSQL("INSERT INTO log_event_dropped VALUES ('app', 0, 4)");
        ClientMetrics metrics = (ClientMetrics) new RubiaPlatformHandler(1, store).execute();
        Map<String, List<ClientMetrics.Dropped>> bySource = metrics.sourceMetrics.stream()
                .collect(Collectors.toMap(ClientMetrics.SourceMetrics::logSource, ClientMetrics.SourceMetrics::dropped));
        assertEquals(Map.of("vpn", List.of(new ClientMetrics.Dropped(DropReason.MESSAGE_TOO_OLD, 5)),
                "app", List.of(new ClientMetrics.Dropped(DropReason.REASON_UNKNOWN, 4))), bySource);
    }

    @Test
    public void kind2DropsTheEventsOlderThanTheMaximumAge() {
        long[] stamps = {1, 6_399_999, 6_400_000, 9_000_000};
        String[] transports = {"vpn", "vpn", "app", "app"};
        database.execSQL("INSERT INTO log_event_dropped VALUES ('vpn', 1, 10)");
        for (int i = 0; i < stamps.length; i++) {
            database.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", new Object[] {transports[i], stamps[i]});
        }
        assertEquals(2, new RubiaPlatformHandler(2, store).execute());
        assertEquals(2, count("SELECT COUNT(*) FROM events WHERE timestamp_ms >= 6400000"));
        assertEquals(0, count("SELECT COUNT(*) FROM events WHERE timestamp_ms < 6400000"));
        assertEquals(12, count("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'vpn' AND reason = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM log_event_dropped"));
    }

    @Test
    public void kind3ClearsTheCountersAndStampsTheUpload() {
        store.recordDropped(1, DropReason.MESSAGE_TOO_OLD, "vpn");
        assertNull(new RubiaPlatformHandler(3, new MetricsUploader(store)).execute());
        assertEquals(0, count("SELECT COUNT(*) FROM log_event_dropped"));
        assertEquals(10_000_000L, count("SELECT last_metrics_upload_ms FROM global_log_event_state"));
    }

    @Test
    public void otherKindsRescheduleEveryContext() {
        database.execSQL("INSERT INTO transport_contexts (backend_name, priority) VALUES ('cct', 0), ('fcm', 2)");
        List<String> scheduled = new ArrayList<>();
        Rescheduler rescheduler = new Rescheduler(store,
                (context, attempt, force) -> scheduled.add(context.backendName + " " + context.priority + " " + attempt + " " + force));
        new RubiaPlatformHandler(4, rescheduler).execute();
        assertEquals(List.of("cct 0 1 false", "fcm 2 1 false"), scheduled);
    }

    // A backend on loopback that answers each request with the given status, headers and body.
    URL serve(List<String> received, int status, String body, String... headers) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("X-Goog-Api-Key"));
            try {
                received.add(new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                received.add("unreadable");
            }
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (List.of(headers).contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(bytes);
                }
                bytes = zipped.toByteArray();
            }
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
    }

    BackendResponse send(URL url, String apiKey, Object logRequest) throws Exception {
        JsonEncoderConfig config = new JsonEncoderConfig(
                Map.of(RequestBatch.class, batch -> Map.of("logRequest", ((RequestBatch) batch).logRequests)), Map.of(),
                value -> {
                    throw new EncodingException("No encoder for " + value.getClass());
                }, true);
        RubiaPlatformHandler handler = new RubiaPlatformHandler(0, new TransportBackend(new DataEncoder(config), 5000));
        return handler.sendRequest(new BackendRequest(url, apiKey, new RequestBatch(List.of(logRequest))));
    }

    @Test
    public void sendRequestPostsGzipJsonAndReadsTheWait() throws Exception {
        List<String> received = new ArrayList<>();
        URL url = serve(received, 200, "{\"nextRequestWaitMillis\":\"1500\"}", "Content-Encoding", "gzip");
        BackendResponse response = send(url, "key", Map.of("source", "vpn"));
        assertEquals(200, response.code);
        assertEquals(1500, response.nextRequestWaitMillis);
        assertEquals(List.of("gzip application/json key", "{\"logRequest\":[{\"source\":\"vpn\"}]}"), received);

        stopServer();
        received.clear();
        assertEquals(20, send(serve(received, 200, "{\"nextRequestWaitMillis\":20}"), null, "plain").nextRequestWaitMillis);
        assertEquals("gzip application/json null", received.get(0));
    }

    @Test
    public void sendRequestAnswersRedirectsAndFailuresWithCodes() throws Exception {
        BackendResponse moved = send(serve(new ArrayList<>(), 307, "", "Location", "http://127.0.0.1:1/next"), null, "a");
        assertEquals(307, moved.code);
        assertEquals(new URL("http://127.0.0.1:1/next"), moved.redirectUrl);
        stopServer();
        BackendResponse failed = send(serve(new ArrayList<>(), 503, "{\"nextRequestWaitMillis\":9}"), null, "a");
        assertEquals(503, failed.code);
        assertEquals(0, failed.nextRequestWaitMillis);
        assertEquals(400, send(new URL("http://127.0.0.1:" + server.getAddress().getPort()), null, new Object()).code);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(500, send(new URL("http://127.0.0.1:" + closedPort + "/log"), null, "a").code);
    }

    @Test
    public void runTellsWhetherTheViewIsOfTheClasses() {
        RubiaPlatformHandler visitor = new RubiaPlatformHandler(0, new Class[] {TextView.class});
        assertTrue(visitor.run(new Button(RuntimeEnvironment.getApplication())));
        assertFalse(visitor.run(new View(RuntimeEnvironment.getApplication())));
    }
}
