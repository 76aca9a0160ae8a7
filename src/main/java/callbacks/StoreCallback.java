package callbacks;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import metrics.ClientMetrics;
import metrics.ClientMetricsBuilder;
import metrics.DropReason;

import store.EventStore;

/**
 * Reads the rows of a store query. Kind 3 reads (log_source, reason, events_dropped_count) rows
 * into the builder's per-source metrics, grouped in the map, and returns the built metrics.
 */
public final class StoreCallback {
    public final EventStore store;
    public final HashMap<String, List<ClientMetrics.Dropped>> droppedBySource;
    public final ClientMetricsBuilder builder;
    public final int kind;

    public StoreCallback(EventStore store, HashMap droppedBySource, ClientMetricsBuilder builder, int kind) {
        this.store = store;
        this.droppedBySource = droppedBySource;
        this.builder = builder;
        this.kind = kind;
    }

    /**
     * Reads the cursor to its end but does not close it; EventStore.readCursor does that.
     */
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            // Rows are grouped by log_source, and an unknown reason number becomes REASON_UNKNOWN.
            // Rows (a,1,4), (b,0,2), (a,0,1) give a: [MESSAGE_TOO_OLD 4, REASON_UNKNOWN 1], b:
            // [REASON_UNKNOWN 2].
            droppedBySource.computeIfAbsent(cursor.getString(0), source -> new ArrayList<>())
                    .add(new ClientMetrics.Dropped(DropReason.forNumber(cursor.getInt(1)), cursor.getLong(2)));
        }
        // HashMap order, so the sources come out in no set order.
        for (Map.Entry<String, List<ClientMetrics.Dropped>> entry : droppedBySource.entrySet()) {
            builder.sourceMetrics.add(new ClientMetrics.SourceMetrics(entry.getKey(), entry.getValue()));
        }
        return builder.build();
    }
}
