/*
 * Keeps three tables in one SQLite file: history rows written by send and closed by end,
 * priorities mirrored in the static priorityMap, and extra key/value rows filled by restoreEntry.
 * The constructor opens the database, which creates the tables on first use, and loads
 * priorityMap; save writes the map back. History reads go through historyFilter with arguments
 * built by filterArgs, counted by getEntryCount and fetched one row at a time by getEntry. The
 * Base64 and AES helpers give the encoded forms that record keys and backups use.
 */
package app.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import support.NetUtils;

/**
 * The app's SQLite store: the connection history, the priorities of saved networks (API 23 on)
 * and the extra data restored from backups. Times are stored as "yyyy-MM-dd HH:mm:ss".
 */
public class AppState extends SQLiteOpenHelper {
    /**
     * The passphrase that encrypt uses and that WifiShareHelper.restorePending decrypts with, so
     * both depend on the same value.
     */
    public static final String SECRET = "com.meldadex.manager";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * When set, it gets message 1 after every history insert or update so a view can reload.
     */
    public static Handler handler;
    /**
     * Replaced as a whole by each new AppState, so it holds the rows as last read; the
     * LinkedHashMap keeps them in the order they were read and put.
     */
    public static Map<String, Integer> priorityMap = new LinkedHashMap<>();

    public AppState(Context context) {
        super(context, "app_state.db", null, 1);
        // getReadableDatabase runs onCreate on first use, so the priorities table exists before
        // this query.
        Cursor c = getReadableDatabase().rawQuery("SELECT key, priority FROM priorities", null);
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        while (c.moveToNext()) {
            map.put(c.getString(0), c.getInt(1));
        }
        c.close();
        priorityMap = map;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT, subtitle TEXT, security INTEGER,"
                + " start_time TEXT, end_time TEXT, rx INTEGER DEFAULT 0, tx INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE priorities (key TEXT PRIMARY KEY, priority INTEGER)");
        db.execSQL("CREATE TABLE extra (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * NO_WRAP keeps the text on one line, which the one-line record keys and backup lines need.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static byte[] encrypt(byte[] data) {
        return NetUtils.encryptAes(SECRET, data);
    }

    /**
     * SHA-1 of the entry's key in UTF-8, as hex text; null when the digest fails, a null key
     * included.
     */
    public static String hashOf(WifiEntry entry) {
        try {
            return NetUtils.toHex(MessageDigest.getInstance("SHA-1").digest(entry.key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes priorityMap in place of the stored priorities.
     */
    public synchronized void save() {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share a transaction; if an insert throws, endTransaction
        // without setTransactionSuccessful rolls back and the old rows stay. An empty map empties
        // the table.
        db.beginTransaction();
        try {
            db.delete("priorities", null, null);
            for (Map.Entry<String, Integer> e : priorityMap.entrySet()) {
                ContentValues v = new ContentValues();
                v.put("key", e.getKey());
                v.put("priority", e.getValue());
                db.insert("priorities", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a connection record that starts now. key is encode("ssid\nsecurity"); value is shown
     * under the title. Returns the record's id.
     */
    public long send(String key, String value) {
        // Example: Manager.recordConnection passes encode("\"Home\"\n3"), giving ssid "\"Home\""
        // and security 3. Without a second line the security is 0, and a non-numeric one throws
        // NumberFormatException.
        String[] parts = new String(decode(key), StandardCharsets.UTF_8).split("\n");
        ContentValues v = new ContentValues();
        v.put("ssid", parts[0]);
        v.put("subtitle", value);
        v.put("security", parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        // Start and end are both now, so an open record shows no duration until end updates it.
        String now = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
        v.put("start_time", now);
        v.put("end_time", now);
        long id = getWritableDatabase().insert("history", null, v);
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        return id;
    }

    /**
     * Ends a connection record now, with the bytes received and sent during it.
     */
    public void end(long id, long rx, long tx) {
        ContentValues v = new ContentValues();
        v.put("end_time", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()));
        v.put("rx", rx);
        v.put("tx", tx);
        // An unknown id matches no row and changes nothing.
        getWritableDatabase().update("history", v, "id = ?", new String[]{String.valueOf(id)});
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Records not deleted whose name holds query (literally, any case) and whose start day lies
     * within the given "yyyy-MM-dd" days; an empty day is no bound.
     */
    public static final String historyFilter = " FROM history WHERE deleted = 0 AND ssid LIKE ? ESCAPE '\\'"
            + " AND (? = '' OR substr(start_time, 1, 10) >= ?) AND (? = '' OR substr(start_time, 1, 10) <= ?)";

    /**
     * The five values fill historyFilter's placeholders in order: name pattern, start twice, end
     * twice; more goes after them, as getEntry's OFFSET. substr(start_time, 1, 10) is the day
     * part, and text comparison orders days because TIME_FORMAT is zero-padded and year first.
     */
    public static String[] filterArgs(String query, String start, String end, String... more) {
        // Backslash, % and _ each get a backslash, matching ESCAPE '\', and % on both sides makes
        // a substring match: "50%_off" becomes "%50\%\_off%".
        String[] args = Arrays.copyOf(new String[]{"%" + query.replaceAll("[\\\\%_]", "\\\\$0") + "%", start, start, end, end}, 5 + more.length);
        System.arraycopy(more, 0, args, 5, more.length);
        return args;
    }

    public int getEntryCount(String query, String start, String end) {
        // COUNT(*) always returns one row, so moveToFirst cannot miss.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*)" + historyFilter, filterArgs(query, start, end));
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * The record at position, newest first.
     */
    public SearchResultsView.Entry getEntry(String query, String start, String end, int position) {
        // Each position runs its own query; ORDER BY id DESC puts the latest insert at position 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, ssid, subtitle, security, start_time, end_time, rx, tx"
                + historyFilter + " ORDER BY id DESC LIMIT 1 OFFSET ?", filterArgs(query, start, end, String.valueOf(position)));
        // Stays null when position is past the last match or a stored time does not parse.
        SearchResultsView.Entry entry = null;
        if (c.moveToFirst()) {
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            try {
                entry = new SearchResultsView.Entry(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3),
                        format.parse(c.getString(4)), format.parse(c.getString(5)), c.getLong(6), c.getLong(7));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        return entry;
    }

    /**
     * Flag 1 hides the row from historyFilter and 0 shows it again; the row itself is kept.
     */
    public void setDeleted(int id, int flag) {
        ContentValues v = new ContentValues();
        v.put("deleted", flag);
        getWritableDatabase().update("history", v, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Stores one line of a backup's extra data: the network key and its value, both encoded.
     */
    public boolean restoreEntry(String encodedKey, String encodedValue) {
        ContentValues v = new ContentValues();
        // Bad Base64 throws IllegalArgumentException to the caller rather than returning false.
        v.put("key", new String(decode(encodedKey), StandardCharsets.UTF_8));
        v.put("value", new String(decode(encodedValue), StandardCharsets.UTF_8));
        // CONFLICT_REPLACE lets a later line with the same key overwrite the earlier value; false
        // comes only when the insert itself fails.
        return getWritableDatabase().insertWithOnConflict("extra", null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
