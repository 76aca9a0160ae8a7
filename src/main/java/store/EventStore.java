/*
 * Keeps events in SQLite, created from SCHEMA at version 1 in onCreate. recordDropped raises a
 * per-source counter, loadContexts reads transport contexts through a ContextLoader, and
 * readCursor hands a query's rows to a StoreCallback and closes the cursor afterward.
 */
package store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callbacks.StoreCallback;

import metrics.DropReason;

import transport.ContextLoader;
import transport.TransportContext;

/**
 * The SQLite store of events waiting to be sent, their transport contexts and the counters of
 * dropped events.
 */
public final class EventStore extends SQLiteOpenHelper {
    /**
     * Run in order by onCreate. events references transport_contexts, so that table is created
     * first. The (log_source, reason) key keeps one counter per pair, which recordDropped relies
     * on, and global_log_event_state starts with one row.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                + " priority INTEGER NOT NULL, extras BLOB)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER REFERENCES transport_contexts(_id),"
                + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)",
        "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        "CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)",
        "INSERT INTO global_log_event_state VALUES (0)",
    };

    /**
     * The current time in milliseconds.
     */
    public interface Clock {
        long now();
    }

    public static final class Config {
        // Events older than this are dropped.
        public final long maxAgeMillis;

        public Config(long maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
        }
    }

    public final Clock clock;
    public final Config config;

    public EventStore(Context context, String name, Clock clock, Config config) {
        // No cursor factory; onCreate runs only when the database file is new.
        super(context, name, null, 1);
        this.clock = clock;
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (String statement : SCHEMA) {
            database.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database on first use, running onCreate if the file is new, and returns the same
     * open database after that.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    // Adds count to the counter of this log source and reason.
    public void recordDropped(int count, DropReason reason, String logSource) {
        SQLiteDatabase database = getDatabase();
        Object[] key = {logSource, reason.number};
        // INSERT OR IGNORE creates a row at 0 only when the pair has none, so the UPDATE below
        // finds exactly one row. Recording 3 and then 2 for the same source and reason leaves 5.
        database.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", key);
        database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ?"
                + " WHERE log_source = ? AND reason = ?", new Object[] {count, logSource, reason.number});
    }

    public static Object readCursor(Cursor cursor, StoreCallback callback) {
        try {
            return callback.apply(cursor);
        } finally {
            // The cursor is closed even when the callback throws.
            cursor.close();
        }
    }

    public Iterable<TransportContext> loadContexts(ContextLoader loader) {
        Cursor cursor = getDatabase().rawQuery("SELECT backend_name, priority, extras FROM transport_contexts",
                new String[0]);
        try {
            // load copies every row into a list before the finally closes the cursor, so the
            // returned contexts do not depend on the cursor.
            return loader.load(cursor);
        } finally {
            cursor.close();
        }
    }
}
