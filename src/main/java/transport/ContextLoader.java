/*
 * Columns are read by position, so the query must select them in this order. An empty cursor gives
 * an empty list, and the cursor is left open for the caller to close.
 */
package transport;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads (backend_name, priority, extras) rows into transport contexts.
 */
public final class ContextLoader {
    public List<TransportContext> load(Cursor cursor) {
        List<TransportContext> contexts = new ArrayList<>();
        while (cursor.moveToNext()) {
            contexts.add(new TransportContext(cursor.getString(0), cursor.getInt(1), cursor.getBlob(2)));
        }
        return contexts;
    }
}
