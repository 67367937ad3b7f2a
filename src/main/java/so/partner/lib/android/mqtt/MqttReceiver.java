/*
 * Abstract broadcast receiver that turns library broadcasts into typed callbacks. onReceive is
 * final: on boot completion it starts MqttService, and for ACTION_MQTT_EVENT broadcasts it reads
 * the event name and its extras and calls exactly one of the four abstract methods that subclasses
 * implement.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class MqttReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE_ARRIVED =
        "so.partner.android.mqtt.action.MESSAGE_ARRIVED";

    private static final String TAG = MqttService.class.getSimpleName();
    private static final String PACKAGE =
        MqttService.class.getPackage().getName();

    /**
     * Built from MqttService's package, so it reads so.partner.lib.android.mqtt.MQTT_EVENT; a
     * broadcast with any other action is not dispatched.
     */
    static final String ACTION_MQTT_EVENT = new StringBuilder()
            .append(PACKAGE)
            .append(".MQTT_EVENT").toString();
    /**
     * Extra keys and event names must match the sender's strings exactly; an unmatched event name
     * is silently ignored.
     */
    static final String EXTRA_EVENT = "event";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_TOPIC = "topic";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_ERROR_CODE = "error_code";

    static final String EVENT_MESSAGE_ARRIVED = "message_arrived";
    static final String EVENT_ERROR = "error";
    static final String EVENT_CONNECTED = "connected";
    static final String EVENT_CONNECTION_LOST = "connection_lost";

    /**
     * Public error code strings that subclasses can compare against in onError.
     */
    public static final String ERROR_CODE_NETWORK_ERROR = "NETWORK_ERROR";
    public static final String ERROR_CODE_BAD_PARAMETERS = "BAD_PARAMETERS";
    public static final String ERROR_CODE_WRONG_API_KEY = "WRONG_API_KEY";
    public static final String ERROR_CODE_ALL_BROKER_IS_BUSY = "ALL_BROKER_IS_BUSY";
    public static final String ERROR_CODE_CONNACK_BANNED = "CONNACK_BANNED";
    public static final String ERROR_CODE_OTHER_ERROR = "OTHER_ERROR";

    /**
     * Protected so subclasses can reuse this topic string.
     */
    protected static final String TOPIC_SUBSCRIPTIONS = "$CMD/subscriptions";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, new StringBuilder()
            .append("onReceive Action : ").append(action)
            .toString());

        // Starts MqttService with an Intent that carries no action and no extras.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Intent in = new Intent(context, MqttService.class);
            context.startService(in);
        } else if (ACTION_MQTT_EVENT.equals(action)) {
            Bundle extras = intent.getExtras();

            // Events other than the four known names fall through and do nothing.
            String event = extras.getString(EXTRA_EVENT);
            if (EVENT_MESSAGE_ARRIVED.equals(event)) {
                String appId = extras.getString(EXTRA_APP_ID);
                String topic = extras.getString(EXTRA_TOPIC);
                // The payload arrives serialized and is cast back to MqttPayload; a missing extra
                // yields null.
                MqttPayload payload = (MqttPayload) extras.getSerializable(EXTRA_PAYLOAD);
                onMessage(context, appId, topic, payload);
            } else if (EVENT_ERROR.equals(event)) {
                String appId = extras.getString(EXTRA_APP_ID);
                String errorCode = extras.getString(EXTRA_ERROR_CODE);
                onError(context, appId, errorCode);
            } else if (EVENT_CONNECTED.equals(event)) {
                String appId = extras.getString(EXTRA_APP_ID);
                onConnected(context, appId);
            } else if (EVENT_CONNECTION_LOST.equals(event)) {
                String appId = extras.getString(EXTRA_APP_ID);
                connectionLost(context, appId);
            }
        }
    }

    protected abstract void onMessage(Context context,
                                      String appId,
                                      String topic,
                                      MqttPayload payload);

    protected abstract void onError(Context context,
                                    String appId,
                                    String errorCode);

    protected abstract void onConnected(Context context,
                                        String appId);

    protected abstract void connectionLost(Context context,
                                           String appId);
}
