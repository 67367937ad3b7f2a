/*
 * Persists MQTT connection settings in one SQLite table, one row per app id, so they outlast the
 * process. A row is inserted by one of the two addConnection overloads, which differ only in
 * whether an API key is stored and which type tag is written. addTopic and removeTopic then
 * rewrite that row's JSON array of topic filters, and removeConnection deletes it.
 * getMqttConnections reads every row back by column position into PartnerMqttConnection or
 * GeneralMqttConnection objects, so the column order set in onCreate is part of the contract. Each
 * public-facing method opens and closes the helper's database itself.
 */
package so.partner.lib.android.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

class MqttConnectionsDB extends SQLiteOpenHelper {

    private static final String TAG = MqttConnectionsDB.class.getSimpleName();

    /**
     * File name handed to SQLiteOpenHelper; changing it makes the helper open a different, empty
     * database, and stored connections are no longer found.
     */
    private static final String DATABASE_NAME = "mqtt_connections_db";
    /**
     * Schema version; onUpgrade only logs, so raising this number leaves the existing table
     * exactly as it was.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONNECTION = "pp3_connection";

    /**
     * Column names in creation order, from app_id at index 0 to alive_interval at index 6;
     * getMqttConnections and the topic methods read columns by these indexes, not by name.
     */
    private static final String CONNECTION_ATTRIBUTE_APP_ID = "app_id";
    private static final String CONNECTION_ATTRIBUTE_SERVER_URI = "server_uri";
    private static final String CONNECTION_ATTRIBUTE_API_KEY = "api_key";
    private static final String CONNECTION_ATTRIBUTE_CLIENT_ID = "client_id";
    private static final String CONNECTION_ATTRIBUTE_TOPIC_FILTERS = "topic_filters";
    private static final String CONNECTION_ATTRIBUTE_TYPE = "type";
    private static final String CONNECTION_ATTRIBUTE_ALIVE_INTERVAL = "alive_interval";

    /**
     * The database file and table are created lazily, when the first getWritableDatabase or
     * getReadableDatabase call triggers onCreate.
     */
    MqttConnectionsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds CREATE TABLE from the column constants; app_id is the primary key, so at most one row
     * per app can exist, and alive_interval falls back to 600 only when an insert leaves it out.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");
        String SQL = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_CONNECTION)
            .append(" (")
                .append(CONNECTION_ATTRIBUTE_APP_ID)
                .append(" TEXT PRIMARY KEY NOT NULL")
                .append(", ")
                .append(CONNECTION_ATTRIBUTE_SERVER_URI)
                .append(" TEXT NOT NULL")
                .append(", ")
                .append(CONNECTION_ATTRIBUTE_API_KEY)
                .append(" TEXT")
                .append(", ")
                .append(CONNECTION_ATTRIBUTE_CLIENT_ID)
                .append(" TEXT NOT NULL")
                .append(", ")
                .append(CONNECTION_ATTRIBUTE_TOPIC_FILTERS)
                .append(" TEXT")
                .append(", ")
                .append(CONNECTION_ATTRIBUTE_TYPE)
                .append(" TEXT NOT NULL")
                .append(", ")
                .append(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL)
                .append(" INTEGER DEFAULT(600)")
            .append(");").toString();
        Log.d(TAG, new StringBuilder()
            .append("createTable: SQL=").append(SQL)
            .toString());
        db.execSQL(SQL);
    }

    /**
     * Does nothing on a version change except log.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");
    }

    /**
     * Inserts a partner-type row that includes the API key. Returns true only when the insert
     * branch ran; it returns false when the app id already has a row, when three or more rows
     * exist, or when any step throws.
     */
    boolean addConnection(String appId,
                          String brokerUri,
                          String apiKey,
                          String clientId,
                          String[] topicFilters,
                          int aliveInterval) {
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        // The count, the duplicate check and the insert run in one transaction, so they commit
        // together or are all rolled back by endTransaction.
        db.beginTransaction();

        try {
            Cursor c = db.rawQuery(new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONNECTION)
                .toString(), null);
            // Counts every row first; a new connection is inserted only while fewer than three
            // exist. Otherwise the else branch deletes this app's row, if any, and result stays
            // false.
            if (c.getCount() < 3) {
                c.close();
                c = db.rawQuery(new StringBuilder()
                    .append("SELECT * FROM ")
                    .append(TABLE_CONNECTION)
                    .append(" WHERE ")
                    .append(CONNECTION_ATTRIBUTE_APP_ID)
                    .append("=?")
                    .toString(), new String[] { String.valueOf(appId) });
                // An existing row for this app id is left untouched: nothing is updated and false
                // is returned.
                if (!c.moveToNext()) {
                    ContentValues row = new ContentValues();
                    row.put(CONNECTION_ATTRIBUTE_APP_ID, appId);
                    row.put(CONNECTION_ATTRIBUTE_SERVER_URI, brokerUri);
                    row.put(CONNECTION_ATTRIBUTE_API_KEY, apiKey);
                    row.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);

                    // Filters go through a HashSet, so duplicates and null or empty entries are
                    // dropped; e.g. {"a", "", "a", null, "b"} is stored as a JSON array of "a" and
                    // "b" in no fixed order. A null array is stored as [], so later reads always
                    // find an array.
                    if (topicFilters != null) {
                        Set<String> topicFilterSet = new HashSet<>();
                        for (String topicFilter : topicFilters) {
                            if (topicFilter != null && topicFilter.length() != 0) {
                                topicFilterSet.add(topicFilter);
                            }
                        }
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFilterSet.toArray(new String[0])));
                    } else {
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }

                    // This type tag decides which connection class getMqttConnections rebuilds
                    // from the row.
                    row.put(CONNECTION_ATTRIBUTE_TYPE, MqttConnection.TYPE_PARTNER);
                    row.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
                    // The API key is kept out of the log.
                    ContentValues loggedRow = new ContentValues(row);
                    loggedRow.remove(CONNECTION_ATTRIBUTE_API_KEY);
                    Log.d(TAG, new StringBuilder()
                        .append("insertTuple: tableName=")
                        .append(TABLE_CONNECTION)
                        .append(", row=")
                        .append(loggedRow)
                        .toString());
                    db.insert(TABLE_CONNECTION,
                        null,
                        row);
                    result = true;
                }
            } else {
                // Only three connection.
                removeConnection(appId);
            }
            // Reached from both branches, so the cursor is closed whether or not an insert
            // happened; setTransactionSuccessful then lets endTransaction commit.
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "addConnection : " + appId + " not added", e);
            result = false;
        } finally {
            db.endTransaction();
        }
        // Closed only after endTransaction, which is why removeConnection skips closing when it is
        // called inside this transaction.
        db.close();
        return result;
    }

    /**
     * Same flow as the overload above, but for a general-type row: no API key is put, so that
     * column stays null, and the whole row is logged since it holds no key.
     */
    boolean addConnection(String appId,
                          String brokerUri,
                          String clientId,
                          String[] topicFilters,
                          int aliveInterval) {
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            Cursor c = db.rawQuery(new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONNECTION)
                .toString(), null);
            if (c.getCount() < 3) {
                c.close();
                c = db.rawQuery(new StringBuilder()
                    .append("SELECT * FROM ")
                    .append(TABLE_CONNECTION)
                    .append(" WHERE ")
                    .append(CONNECTION_ATTRIBUTE_APP_ID)
                    .append("=?")
                    .toString(), new String[] { String.valueOf(appId) });
                if (!c.moveToNext()) {
                    ContentValues row = new ContentValues();
                    row.put(CONNECTION_ATTRIBUTE_APP_ID, appId);
                    row.put(CONNECTION_ATTRIBUTE_SERVER_URI, brokerUri);
                    row.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);

                    if (topicFilters != null) {
                        Set<String> topicFilterSet = new HashSet<>();
                        for (String topicFilter : topicFilters) {
                            if (topicFilter != null && topicFilter.length() != 0) {
                                topicFilterSet.add(topicFilter);
                            }
                        }
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFilterSet.toArray(new String[0])));
                    } else {
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }

                    row.put(CONNECTION_ATTRIBUTE_TYPE, MqttConnection.TYPE_GENERAL);
                    row.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
                    Log.d(TAG, new StringBuilder()
                        .append("insertTuple: tableName=")
                        .append(TABLE_CONNECTION)
                        .append(", row=")
                        .append(row)
                        .toString());
                    db.insert(TABLE_CONNECTION,
                        null,
                        row);
                    result = true;
                }
            } else {
                // Only three connection.
                removeConnection(appId);
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "addConnection : " + appId + " not added", e);
            result = false;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }

    /**
     * Merges topicFilters into the stored set for appId: the JSON array in column 4 is parsed, new
     * non-empty filters are added, and the union is written back. E.g. stored ["a","b"] plus
     * {"b","c",""} yields a, b and c. Nothing happens when topicFilters is null or appId has no
     * row. Synchronized on this helper so two read-modify-write cycles cannot interleave and lose
     * a filter.
     */
    synchronized void addTopic(String appId,
                               String[] topicFilters) {
        if (topicFilters == null) return;

        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(new StringBuilder()
            .append("SELECT * FROM ")
            .append(TABLE_CONNECTION)
            .append(" WHERE ")
            .append(CONNECTION_ATTRIBUTE_APP_ID)
            .append("=?")
            .toString(), new String[] { String.valueOf(appId) });
        if (c.moveToNext()) {
            Set<String> topicFilterSet = new HashSet<>();
            // Stored entries are filtered the same way as new ones, so empty strings never survive
            // a rewrite.
            for (String topicFilter : new Gson().fromJson(c.getString(4), String[].class)) {
                if (topicFilter != null && topicFilter.length() != 0) {
                    topicFilterSet.add(topicFilter);
                }
            }
            for (String topicFilter : topicFilters) {
                if (topicFilter != null && topicFilter.length() != 0) {
                    topicFilterSet.add(topicFilter);
                }
            }

            String SQL = new StringBuilder()
                .append("UPDATE ")
                .append(TABLE_CONNECTION)
                .append(" SET ")
                .append(CONNECTION_ATTRIBUTE_TOPIC_FILTERS)
                .append("=?")
                .append(" WHERE ")
                .append(CONNECTION_ATTRIBUTE_APP_ID)
                .append("=?")
                .append(";").toString();
            Log.d(TAG, new StringBuilder()
                .append("updateTuple: SQL=").append(SQL)
                .toString());
            // The new JSON and the app id are bound as arguments rather than concatenated into the
            // SQL.
            db.execSQL(SQL, new Object[] { new Gson().toJson(topicFilterSet.toArray(new String[0])), appId });
        }
        c.close();
        db.close();
    }

    /**
     * Mirror of addTopic that writes back the stored set minus the given filters. E.g. stored
     * ["a","b","c"] minus {"b","x"} leaves a and c; filters not stored change nothing, and
     * removing every filter leaves [].
     */
    synchronized void removeTopic(String appId,
                                  String[] topicFilters) {
        if (topicFilters == null) return;

        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(new StringBuilder()
            .append("SELECT * FROM ")
            .append(TABLE_CONNECTION)
            .append(" WHERE ")
            .append(CONNECTION_ATTRIBUTE_APP_ID)
            .append("=?")
            .toString(), new String[] { String.valueOf(appId) });
        if (c.moveToNext()) {
            Set<String> topicFilterSet = new HashSet<>();
            for (String topicFilter : new Gson().fromJson(c.getString(4), String[].class)) {
                if (topicFilter != null && topicFilter.length() != 0) {
                    topicFilterSet.add(topicFilter);
                }
            }
            for (String topicFilter : topicFilters) {
                if (topicFilter != null && topicFilter.length() != 0) {
                    topicFilterSet.remove(topicFilter);
                }
            }

            String SQL = new StringBuilder()
                .append("UPDATE ")
                .append(TABLE_CONNECTION)
                .append(" SET ")
                .append(CONNECTION_ATTRIBUTE_TOPIC_FILTERS)
                .append("=?")
                .append(" WHERE ")
                .append(CONNECTION_ATTRIBUTE_APP_ID)
                .append("=?")
                .append(";").toString();
            Log.d(TAG, new StringBuilder()
                .append("updateTuple: SQL=").append(SQL)
                .toString());
            db.execSQL(SQL, new Object[] { new Gson().toJson(topicFilterSet.toArray(new String[0])), appId });
        }
        c.close();
        db.close();
    }

    /**
     * Deletes the row for appId; an app id with no row simply matches nothing.
     */
    void removeConnection(String appId) {
        SQLiteDatabase db = getWritableDatabase();
        String SQL = new StringBuilder()
            .append("DELETE FROM ")
            .append(TABLE_CONNECTION)
            .append(" where ")
            .append(CONNECTION_ATTRIBUTE_APP_ID)
            .append("=?;").toString();
        Log.d(TAG, new StringBuilder()
            .append("deleteTuple: SQL=").append(SQL)
            .toString());
        db.execSQL(SQL, new Object[] { appId });
        // addConnection's refusal calls this inside its transaction, and closes the database itself.
        if (!db.inTransaction()) db.close();
    }

    /**
     * Rebuilds every stored connection keyed by app id, reading columns by position: 0 app id, 1
     * server URI, 2 API key, 3 client id, 4 topic filter JSON, 5 type, 6 alive interval. Rows
     * whose type matches neither known tag are skipped, and an empty table yields an empty
     * Hashtable.
     */
    Hashtable<String, MqttConnection> getMqttConnections() {
        Hashtable<String, MqttConnection> result = new Hashtable<>();
        SQLiteDatabase db = getReadableDatabase();

        String SELECT_QUERY = new StringBuilder()
            .append("SELECT * FROM ")
            .append(TABLE_CONNECTION)
            .toString();
        Cursor c = db.rawQuery(SELECT_QUERY, null);

        while (c.moveToNext()) {
            String type = c.getString(5);
            if (MqttConnection.TYPE_PARTNER.equals(type)) {
                PartnerMqttConnection connection =
                    new PartnerMqttConnection(c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        new Gson().fromJson(c.getString(4), String[].class),
                        c.getInt(6));

                result.put(c.getString(0), connection);
            } else if (MqttConnection.TYPE_GENERAL.equals(type)) {
                // General connections are built without the API key column.
                GeneralMqttConnection connection =
                    new GeneralMqttConnection(c.getString(0),
                        c.getString(1),
                        c.getString(3),
                        new Gson().fromJson(c.getString(4), String[].class),
                        c.getInt(6));

                result.put(c.getString(0), connection);
            }
        }
        c.close();
        db.close();

        return result;
    }
}
