/*
 * Static entry point that checks caller arguments and forwards each request to MqttService as a
 * started-service Intent, with the action naming the operation and extras carrying its parameters.
 * It performs no MQTT work itself. Its only state is a process-wide cache of stored connections,
 * loaded once from MqttConnectionsDB on first access and shared by getWritableConnections and
 * getConnections. Bad arguments never throw: the request is dropped and a log line written.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

public class MqttManager {

    private static final String TAG = MqttManager.class.getSimpleName();

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private MqttManager() {}

    /**
     * Null until first access; volatile so the double-checked locking below publishes a fully
     * built table to other threads.
     */
    private static volatile Hashtable<String, MqttConnection> connections;

    /**
     * Loads all stored connections on the first call only; the lock is taken just while the cache
     * is still null. Only the first call's Context opens the database, and later Contexts are
     * ignored. Returns the shared Hashtable itself, so package code that changes it changes what
     * every caller sees.
     */
    static Hashtable<String, MqttConnection> getWritableConnections(Context context) {
        if (connections == null) {
            synchronized (MqttManager.class) {
                if (connections == null) {
                    connections = (new MqttConnectionsDB(context)).getMqttConnections();
                }
            }
        }
        return connections;
    }

    /**
     * Gives callers a fresh Hashtable with the same entries, so adding or removing keys does not
     * touch the cache; the MqttConnection objects themselves are shared, not copied.
     */
    public static Hashtable<String, MqttConnection> getConnections(Context context) {
        Hashtable<String, MqttConnection> copy = new Hashtable<>();
        copy.putAll(getWritableConnections(context));
        return copy;
    }

    /**
     * Requires context, appId, brokerUri, apiKey and clientId all non-null and non-empty; a null
     * topicFilters is sent as an empty array so the service always receives an array extra. No
     * alive interval extra is set here.
     */
    public static void connect(Context context,
                               String appId,
                               String brokerUri,
                               String apiKey,
                               String clientId,
                               String[] topicFilters) {
        if (isAvailableToConnect(context,
            appId,
            brokerUri,
            apiKey,
            clientId)) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MqttService.ACTION_CONNECT);
            intent.putExtra(MqttService.EXTRA_APP_ID, appId);
            intent.putExtra(MqttService.EXTRA_SERVER_URI, brokerUri);
            intent.putExtra(MqttService.EXTRA_API_KEY, apiKey);
            intent.putExtra(MqttService.EXTRA_CLIENT_ID, clientId);
            intent.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters == null ? new String[0] : topicFilters);
            context.startService(intent);
        } else {
            Log.e(TAG, "connect : check params");
        }
    }

    /**
     * Same as the overload above, plus the alive interval extra.
     */
    public static void connect(Context context,
                               String appId,
                               String brokerUri,
                               String apiKey,
                               String clientId,
                               String[] topicFilters,
                               int aliveInterval) {
        if (isAvailableToConnect(context,
            appId,
            brokerUri,
            apiKey,
            clientId)) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MqttService.ACTION_CONNECT);
            intent.putExtra(MqttService.EXTRA_APP_ID, appId);
            intent.putExtra(MqttService.EXTRA_SERVER_URI, brokerUri);
            intent.putExtra(MqttService.EXTRA_API_KEY, apiKey);
            intent.putExtra(MqttService.EXTRA_CLIENT_ID, clientId);
            intent.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters == null ? new String[0] : topicFilters);
            intent.putExtra(MqttService.EXTRA_ALIVE_INTERVAL, aliveInterval);
            context.startService(intent);
        } else {
            Log.e(TAG, "connect : check params");
        }
    }

    /**
     * Connects without an API key under ACTION_CONNECT_OTHER; only context, appId and brokerUri
     * are checked, so clientId may be null or empty.
     */
    @Deprecated
    private static void connect(Context context,
                                String appId,
                                String brokerUri,
                                String clientId,
                                String[] topicFilters,
                                int aliveInterval) {
        if (context == null || appId == null || appId.length() == 0
            || brokerUri == null || brokerUri.length() == 0) {
            Log.e(TAG, "connect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT_OTHER);
        intent.putExtra(MqttService.EXTRA_APP_ID, appId);
        intent.putExtra(MqttService.EXTRA_SERVER_URI, brokerUri);
        intent.putExtra(MqttService.EXTRA_CLIENT_ID, clientId);
        intent.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters == null ? new String[0] : topicFilters);
        intent.putExtra(MqttService.EXTRA_ALIVE_INTERVAL, aliveInterval);
        context.startService(intent);
    }

    /**
     * Needs a non-empty appId and at least one topic filter; the array is passed on as given, so
     * null or empty entries inside it are not removed here.
     */
    public static void subscribe(Context context,
                                 String appId,
                                 String[] topicFilters) {
        if (isAvailableToHandleTopics(context,
            appId,
            topicFilters)) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MqttService.ACTION_SUBSCRIBE);
            intent.putExtra(MqttService.EXTRA_APP_ID, appId);
            intent.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters);
            context.startService(intent);
        } else {
            Log.e(TAG, "subscribe : check params");
        }
    }

    /**
     * Same checks as subscribe, under the unsubscribe action.
     */
    public static void unsubscribe(Context context,
                                   String appId,
                                   String[] topicFilters) {
        if (isAvailableToHandleTopics(context,
            appId,
            topicFilters)) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MqttService.ACTION_UNSUBSCRIBE);
            intent.putExtra(MqttService.EXTRA_APP_ID, appId);
            intent.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters);
            context.startService(intent);
        } else {
            Log.e(TAG, "unsubscribe : check params");
        }
    }

    /**
     * Only the app id is needed to disconnect.
     */
    public static void disconnect(Context context,
                                  String appId) {
        if (context == null || appId == null || appId.length() == 0) {
            Log.e(TAG, "disconnect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_DISCONNECT);
        intent.putExtra(MqttService.EXTRA_APP_ID, appId);
        context.startService(intent);
    }

    /**
     * Sends one message to one topic; the topic travels under EXTRA_TOPIC_FILTERS as a single
     * String, not an array.
     */
    public static void publish(Context context,
                               String appId,
                               String topicFilter,
                               String message) {
        if (isAvailableToPublish(context,
            appId,
            topicFilter,
            message)) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MqttService.ACTION_PUBLISH);
            intent.putExtra(MqttService.EXTRA_APP_ID, appId);
            intent.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilter);
            intent.putExtra(MqttService.EXTRA_MESSAGE, message);
            context.startService(intent);
        } else {
            Log.e(TAG, "publich : check params");
        }
    }

    /**
     * Decodes the bytes with the platform default charset and delegates to the String overload, so
     * the same checks apply; a null array throws in the String constructor.
     */
    public static void publish(Context context,
                               String appId,
                               String topicFilter,
                               byte[] message) {
        publish(context, appId, topicFilter, new String(message));
    }

    /**
     * Sends gcmApiKey as the message of an ACTION_PUBLISH request that carries no topic extra;
     * only context, appId and the key are checked.
     */
    public static void sendGcmApiKey(Context context,
                                     String appId,
                                     String gcmApiKey) {
        if (isAvailableToPublish(context,
            appId,
            gcmApiKey)) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MqttService.ACTION_PUBLISH);
            intent.putExtra(MqttService.EXTRA_APP_ID, appId);
            intent.putExtra(MqttService.EXTRA_MESSAGE, gcmApiKey);
            context.startService(intent);
        } else {
            Log.e(TAG, "sendGcmApiKey : check params");
        }
    }

    /**
     * Every connection string must be non-null and non-empty; e.g. an empty apiKey makes both
     * public connect overloads log and return without starting the service.
     */
    private static boolean isAvailableToConnect(Context context,
                                                String appId,
                                                String brokerUri,
                                                String apiKey,
                                                String clientId) {
        if (context == null
            || appId == null
            || brokerUri == null
            || apiKey == null
            || clientId == null) {
            return false;
        }

        if (appId.length() == 0
            || brokerUri.length() == 0
            || apiKey.length() == 0
            || clientId.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * An empty topicFilters array is rejected, but entries within it are not inspected.
     */
    private static boolean isAvailableToHandleTopics(Context context,
                                                     String appId,
                                                     String[] topicFilters) {
        if (context == null
            || appId == null
            || topicFilters == null) {
            return false;
        }

        if (appId.length() == 0
            || topicFilters.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Context, appId, topicFilter and message must all be present and non-empty.
     */
    private static boolean isAvailableToPublish(Context context,
                                                String appId,
                                                String topicFilter,
                                                String message) {
        if (context == null
            || appId == null || appId.length() == 0
            || topicFilter == null || topicFilter.length() == 0
            || message == null || message.length() == 0) {
            return false;
        }

        if (appId.length() == 0
            || topicFilter.length() == 0
            || message.length() == 0) {
            return false;
        }

        return true;
    }

    private static boolean isAvailableToPublish(Context context,
                                                String appId,
                                                String message) {
        if (context == null
            || appId == null || appId.length() == 0
            || message == null || message.length() == 0) {
            return false;
        }

        if (appId.length() == 0
            || message.length() == 0) {
            return false;
        }

        return true;
    }
}
