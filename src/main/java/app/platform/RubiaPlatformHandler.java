/*
 * Runs several unrelated jobs through one class, chosen by the constructor's kind and context. As
 * guarded work it reads or prunes the event store's SQLite tables, or reschedules stored transport
 * contexts. As a transport it POSTs a gzip-compressed JSON batch and turns the reply into a
 * response. As a Flutter method-channel handler it serves VPN, permission, app-list and
 * APK-install calls for the main activity, and as a view visitor it matches views against a class
 * array. Each path casts context to the type it expects, so kind and context must be paired
 * correctly or a ClassCastException follows.
 */
package app.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import callbacks.StoreCallback;

import com.velvitec.rubia.MainActivity;
import com.velvitec.rubia.RubiaVpnService;

import encoders.DataEncoder;

import errors.EncodingException;

import guard.GuardedWork;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import json.JsonEncoderConfig;
import json.JsonStreamEncoder;

import logging.Logging;

import metrics.ClientMetrics;
import metrics.ClientMetricsBuilder;
import metrics.DropReason;

import model.RequestBatch;
import model.ResponsePayload;

import scheduling.BackgroundTask;
import scheduling.MetricsUploader;
import scheduling.Rescheduler;

import store.EventStore;

import transport.ContextLoader;
import transport.TransportContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class RubiaPlatformHandler implements GuardedWork, MethodChannel.MethodCallHandler, ViewUtils.ViewVisitor {
    /**
     * Selects the branch of execute(): 1 reads drop metrics, 2 prunes old events, 3 clears drop
     * counters, and any other value reschedules; the other entry points ignore it.
     */
    public final int kind;
    /**
     * Untyped dependency whose real type depends on the entry point and kind: an EventStore,
     * MetricsUploader, Rescheduler, TransportBackend, MainActivity or Class array.
     */
    public final Object context;

    public RubiaPlatformHandler(int kind, Object context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object execute() {
        switch (this.kind) {
            case 1: {
                // Loads the dropped-event counters into a metrics object.
                ClientMetrics metrics;
                // Map of drop counts per source, handed with the builder to the row callback
                // tagged 3; the value readCursor returns is cast to ClientMetrics.
                HashMap droppedBySource = new HashMap();
                EventStore store = (EventStore) this.context;
                ClientMetricsBuilder builder = new ClientMetricsBuilder();
                // Window and global metrics start null and the namespace empty; only the source
                // list is created here for the callback to fill.
                builder.window = null;
                builder.sourceMetrics = new ArrayList();
                builder.globalMetrics = null;
                builder.namespace = "";
                SQLiteDatabase database = store.getDatabase();
                // endTransaction in the finally block commits only if setTransactionSuccessful was
                // reached, so an exception from readCursor leaves the transaction uncommitted and
                // metrics unreturned.
                database.beginTransaction();
                try {
                    metrics = (ClientMetrics) EventStore.readCursor(database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            new String[0]), new StoreCallback(store, droppedBySource, builder, 3));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            case 2: {
                // Records and deletes events older than the configured age.
                EventStore store = (EventStore) this.context;
                // Cutoff is a millisecond timestamp: with now at 10,000,000 and maxAgeMillis at
                // 7,200,000 it is 2,800,000, and any event stamped before that counts as too old.
                long cutoff = store.clock.now() - store.config.maxAgeMillis;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    // The same bound argument feeds both the count query and the delete, so the
                    // events recorded as dropped are the ones removed inside this transaction.
                    String[] args = {String.valueOf(cutoff)};
                    Cursor cursor = database
                            .rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
                    try {
                        // Each row gives one transport's count of expired events, so drops are
                        // recorded per transport before the rows are deleted.
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String transportName = cursor.getString(1);
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName);
                        }
                    } finally {
                        cursor.close();
                    }
                    // The deleted row count is returned boxed as an Integer.
                    int deleted = database.delete("events", "timestamp_ms < ?", args);
                    database.setTransactionSuccessful();
                    return Integer.valueOf(deleted);
                } finally {
                    database.endTransaction();
                }
            }
            case 3: {
                // Clears every dropped-event counter and stamps last_metrics_upload_ms with the
                // current clock in one transaction, so either both take effect or neither does.
                EventStore store = ((MetricsUploader) this.context).store;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database
                            .compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms="
                                    + store.clock.now())
                            .execute();
                    database.setTransactionSuccessful();
                    return null;
                } finally {
                    database.endTransaction();
                }
            }
            default: {
                // Loads every stored transport context and passes each to the scheduler with
                // arguments 1 and false; the result is always null.
                Rescheduler rescheduler = (Rescheduler) this.context;
                for (TransportContext transportContext : rescheduler.store.loadContexts(new ContextLoader())) {
                    rescheduler.scheduler.schedule(transportContext, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Returns a BackendResponse of status code, optional redirect URL and delay in milliseconds.
     * Connection and encoding failures while writing become 500 and 400 responses instead of
     * exceptions, while failures after the body is sent propagate as IOException.
     */
    public BackendResponse sendRequest(BackendRequest request) throws IOException {
        TransportBackend backend = (TransportBackend) this.context;
        String tag = Logging.tag("CctTransportBackend");
        URL url = request.url;
        // The message is built only when the info level is enabled.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.readTimeout);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed, so 301, 302 and 307 reach the caller together with their
        // Location URL.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        // These headers declare a gzip JSON body and ask for a gzip reply, which the response
        // branch below decompresses only when the server marks it so.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        // The API key header is sent only when the request carries a key.
        String apiKey = request.apiKey;
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Writes the request body as gzip-compressed JSON.
        try (OutputStream outputStream = httpURLConnection.getOutputStream();
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream)) {
            DataEncoder dataEncoder = backend.dataEncoder;
            RequestBatch body = request.body;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
            JsonEncoderConfig config = dataEncoder.config;
            JsonStreamEncoder encoder = new JsonStreamEncoder(bufferedWriter, config.objectEncoders, config.valueEncoders,
                    config.fallbackEncoder, config.ignoreNulls);
            encoder.encode(body);
            encoder.finish();
            // The writer is flushed so buffered JSON reaches the compressor before the try
            // resources close, with the gzip stream closing first to write its trailer.
            encoder.writer.flush();
        } catch (ConnectException | UnknownHostException e) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new BackendResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new BackendResponse(400, null, 0L);
        }
        // Reading the response code completes the request if needed and blocks for the reply.
        int responseCode = httpURLConnection.getResponseCode();
        String statusTag = Logging.tag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)));
        }
        Logging.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        Logging.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Any code other than 200 or a handled redirect returns without reading a body; for
        // example, 503 yields a response of 503, no URL and a delay of 0.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return new BackendResponse(responseCode, null, 0L);
            }
            try (InputStream inputStream = httpURLConnection.getInputStream();
                    InputStream stream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))
                            ? new GZIPInputStream(inputStream)
                            : inputStream) {
                // Only the delay field of the parsed payload is kept.
                return new BackendResponse(responseCode, null,
                        ResponsePayload.parse(new BufferedReader(new InputStreamReader(stream))).delayMillis);
            }
        } else {
            // For 301, 302 or 307 the Location header becomes the redirect URL; if the header is
            // missing, new URL throws.
            return new BackendResponse(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            MainActivity activity = (MainActivity) this.context;
            switch (method) {
                case "is_running":
                    // Reports the VPN service's static running flag.
                    result.success(RubiaVpnService.running);
                    return;
                case "get_device_seed": {
                    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    // A missing Android ID is returned as an empty string, so this call never
                    // answers null.
                    result.success(androidId == null ? "" : androidId);
                    return;
                }
                case "shutdown": {
                    Intent intent = new Intent(activity, RubiaVpnService.class);
                    // Sends a STOP action to the VPN service through startService; success is
                    // reported once the intent is sent, without waiting for the service to stop.
                    intent.putExtra("action", "STOP");
                    activity.startService(intent);
                    result.success(null);
                    return;
                }
                case "open_app_settings": {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    result.success(null);
                    return;
                }
                case "run": {
                    // Arguments that are not a String count as missing, and the thrown exception
                    // leaves onMethodCall instead of answering result.
                    String config = call.arguments instanceof String ? (String) call.arguments : null;
                    if (config == null) {
                        throw new IllegalArgumentException("Config must be a valid JSON string");
                    }
                    // Config and result are stored on the activity before the permission flow, so
                    // onActivityResult can pick them up on either path.
                    activity.pendingConfigJson = config;
                    activity.pendingResult = result;
                    // A null intent means VPN permission is already granted.
                    Intent intent = VpnService.prepare(activity);
                    Log.d("RubiaMain", "prepareVpn: intent=" + intent + ", pendingResult=" + activity.pendingResult);
                    int requestCode = activity.vpnRequestCode;
                    if (intent != null) {
                        activity.startActivityForResult(intent, requestCode);
                        return;
                    }
                    // When permission is already granted, RESULT_OK is passed directly, so both
                    // paths share one completion.
                    activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
                    return;
                }
                case "get_installed_apps":
                    // BackgroundTask in mode 2 receives result and runs on a new thread, keeping
                    // the listing off the calling thread.
                    new Thread(new BackgroundTask(activity, 2, result)).start();
                    return;
                case "request_notification_permission":
                    // Below API 33 there is no runtime notification permission to ask for, so
                    // success is reported at once.
                    if (Build.VERSION.SDK_INT < 33) {
                        result.success(Boolean.TRUE);
                        return;
                    }
                    if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        result.success(Boolean.TRUE);
                        return;
                    }
                    // Only one permission request may be pending at a time.
                    if (activity.permissionResult != null) {
                        // A request made while another is pending answers false at once; the
                        // stored result stays with the activity to be answered later.
                        result.success(Boolean.FALSE);
                        return;
                    }
                    activity.permissionResult = result;
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},
                            activity.permissionRequestCode);
                    return;
                case "install_apk": {
                    Object arguments = call.arguments;
                    // Each step falls back to null, so a non-map argument, a missing key or a
                    // non-string path all end in the INVALID_ARGUMENT error.
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    Object pathValue;
                    if (map != null) {
                        pathValue = map.get("path");
                    } else {
                        pathValue = null;
                    }
                    String path;
                    if (pathValue instanceof String) {
                        path = (String) pathValue;
                    } else {
                        path = null;
                    }
                    if (path != null) {
                        boolean started = false;
                        try {
                            File file = new File(path);
                            if (file.exists()) {
                                // The authority is the package name plus .fileprovider;
                                // getUriForFile throws for files outside the provider's configured
                                // paths, and the catch turns that into a false result.
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                // The read grant lets the installer read the content URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // NEW_TASK starts the installer in its own task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                started = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // False covers both a missing file and any exception while building or
                        // launching the intent.
                        result.success(started);
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "Path is required", null);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    @Override
    public boolean run(View view) {
        // Returns whether the view is an instance of any class in the context's array.
        return ViewUtils.isInstanceOfAny((Class[]) this.context, view);
    }
}
