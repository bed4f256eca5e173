package com.callalin.nexonanalyticssdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQLite database "nxlog": the logs waiting to be sent, the base time of each log key, the
 * funnel stage names already logged, the summary counters per log type and summary type, and the
 * summary begin time.
 */
class NxDatabase extends SQLiteOpenHelper {
    /**
     * A summary row's summarytype is its index into this array, so popSummaryInfo reads it as 0 to
     * 4. Index 0 has no key, and any larger value throws there.
     */
    private static final String[] SUMMARY_KEYS = {null,
            NxLogSummaryInfos.KEY_FAILED_MESSAGES, NxLogSummaryInfos.KEY_REQUESTED_MESSAGES,
            NxLogSummaryInfos.KEY_SENT_MESSAGES, NxLogSummaryInfos.KEY_DELETED_MESSAGES};

    /**
     * Null until create runs. Volatile, so a thread calling getInstance sees the helper once
     * create has set it.
     */
    private static volatile NxDatabase instance;
    private final Context context;

    private NxDatabase(Context context) {
        super(context, "nxlog", null, 1);
        this.context = context;
    }

    static void create(Context context) {
        // The application context is kept, so the helper never holds on to an activity.
        instance = new NxDatabase(context.getApplicationContext());
    }

    static NxDatabase getInstance() {
        return instance;
    }

    Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // needsend holds a boolean as 1 or 0. deleteSentLogs counts only rows where it is 1.
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT, logkey INTEGER, begintime INTEGER, type TEXT, needsend INTEGER)");
        // AUTOINCREMENT never reuses a logkey, so MAX(logkey) in getLatestLogKey is always the
        // newest key.
        db.execSQL("CREATE TABLE basetime (logkey INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER)");
        db.execSQL("CREATE TABLE funnel (name TEXT PRIMARY KEY)");
        // The primary key allows one counter per (type, summarytype) pair. The INSERT OR IGNORE
        // statements rely on it to create each counter once.
        db.execSQL("CREATE TABLE summary (type TEXT, summarytype INTEGER, count INTEGER, PRIMARY KEY (type, summarytype))");
        // Only the row with id 1 is written.
        db.execSQL("CREATE TABLE summarytime (id INTEGER PRIMARY KEY, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Starts a new log key whose logs are timed from this wall-clock time.
     */
    void insertBaseTime(long time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        getWritableDatabase().insert("basetime", null, values);
    }

    long getLatestLogKey() {
        // 0 when no base time has been stored yet.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(logkey), 0) FROM basetime", null);
    }

    long getBaseTime(long logKey) {
        // 0 when the key has no row. logkey is the primary key, so MAX sees at most one row.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(time), 0) FROM basetime WHERE logkey = ?",
                new String[]{String.valueOf(logKey)});
    }

    /**
     * Marks every funnel stage already logged, so that the once-per-stage rule holds across
     * launches.
     */
    void loadFunnelNames() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM funnel", null)) {
            while (cursor.moveToNext()) {
                NxLogInfo.checkAndSetFunnelName(cursor.getString(0));
            }
        }
    }

    void insertFunnelName(String funnelName) {
        ContentValues values = new ContentValues();
        values.put("name", funnelName);
        // A stage already stored is left as its single row, so a repeated name is not an error.
        getWritableDatabase().insertWithOnConflict("funnel", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    void insertSummaryInfo(String type, int summaryType) {
        SQLiteDatabase db = getWritableDatabase();
        // Creates the counter at 0 if it is missing, so the UPDATE below always finds a row. The
        // two statements run outside a transaction.
        db.execSQL("INSERT OR IGNORE INTO summary VALUES (?, ?, 0)", new Object[]{type, summaryType});
        db.execSQL("UPDATE summary SET count = count + 1 WHERE type = ? AND summarytype = ?", new Object[]{type, summaryType});
    }

    /**
     * Only a log stored with needSendLog counts as sent in the summary; the SDK's own logs
     * (initialize, summary) are sent without being counted.
     */
    void insertLog(String body, long logKey, long beginTime, String type, boolean needSendLog) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("logkey", logKey);
        values.put("begintime", beginTime);
        values.put("type", type);
        values.put("needsend", needSendLog);
        getWritableDatabase().insert("log", null, values);
    }

    long getLogCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "log");
    }

    /**
     * The stored logs by id, oldest first.
     */
    Map<Long, String> selectLogs() {
        Map<Long, String> logs = new LinkedHashMap<>();
        // Ordering by id makes the map's last key the highest id. NxLogSendWorker deletes up to
        // that id.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, body FROM log ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                logs.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return logs;
    }

    /**
     * Counts the logs up to lastId as sent, per type, and deletes them.
     */
    void deleteSentLogs(long lastId) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] args = {NxLogSummaryInfos.VALUE_SUMMARY_SENT, lastId};
        db.beginTransaction();
        try {
            // ?1 is the sent summary type and ?2 is lastId. This creates a zero counter for each
            // type being sent, so the UPDATE has a row to add to.
            db.execSQL("INSERT OR IGNORE INTO summary SELECT type, ?, 0 FROM log WHERE id <= ? AND needsend = 1 GROUP BY type", args);
            // Every sent counter is updated. A type with no sendable logs up to lastId adds 0.
            db.execSQL("UPDATE summary SET count = count + (SELECT COUNT(*) FROM log WHERE log.type = summary.type AND needsend = 1 AND id <= ?2)"
                    + " WHERE summarytype = ?1", args);
            // Deletes the logs with needsend 0 too; they were sent but not counted. Counting and
            // deleting in one transaction counts each log at most once.
            db.execSQL("DELETE FROM log WHERE id <= ?", new Object[]{lastId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the summary counters out of the database as a summary log body: per summary type, a
     * list of log types with their counts, and the total of logs still waiting to be sent. Null
     * when nothing was counted since the last summary.
     */
    Map<String, Object> popSummaryInfo() {
        SQLiteDatabase db = getWritableDatabase();
        Map<String, Object> body = new HashMap<>();
        db.beginTransaction();
        // The read and the delete share one transaction, so no increment lands between them and
        // gets lost.
        try (Cursor cursor = db.rawQuery("SELECT type, summarytype, count FROM summary", null)) {
            while (cursor.moveToNext()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put(NxLogSummaryInfos.KEY_TYPENAME, cursor.getString(0));
                entry.put(NxLogSummaryInfos.KEY_COUNT, cursor.getLong(2));
                ((List<Object>) body.computeIfAbsent(SUMMARY_KEYS[cursor.getInt(1)], key -> new ArrayList<>())).add(entry);
            }
            db.delete("summary", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Null when the summary table had no rows.
        if (body.isEmpty()) {
            return null;
        }
        // Read after the counters are cleared: the number of logs still waiting to be sent.
        body.put(NxLogSummaryInfos.KEY_TOTAL, getLogCount());
        return body;
    }

    long getSummaryBeginTime() {
        // 0 until insertSummaryBeginTime has run.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(time), 0) FROM summarytime", null);
    }

    void insertSummaryBeginTime(long time) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("time", time);
        // Replacing on id 1 keeps summarytime at a single row.
        getWritableDatabase().insertWithOnConflict("summarytime", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void updateSummaryBeginTime(long time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        // Updates every row, which is only row 1. Does nothing before insertSummaryBeginTime has
        // stored that row.
        getWritableDatabase().update("summarytime", values, null, null);
    }
}
