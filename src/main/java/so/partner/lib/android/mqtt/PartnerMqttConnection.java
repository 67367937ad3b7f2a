/*
 * Keeps one app's MQTT session alive over Paho's asynchronous client, moves it through a state
 * machine, and reports its events to the app as broadcasts. start registers a connectivity
 * receiver. A network-available broadcast or the retry timer then moves the connection through
 * preConnect and connect, which subscribes to the stored topic filters before broadcasting
 * connected. Teardown chains disconnect, close and reConnect, which either schedules another
 * attempt or, after stop, settles in STATE_STOPED. Subscription changes are queued in
 * mWaitingTopicOrders and sent by a handler runnable once connected. Incoming messages are
 * broadcast unless they arrive on the subscriptions topic.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;

import so.partner.lib.android.utils.DeviceInfoUtils;

/**
 * mqtt connection
 */
class PartnerMqttConnection extends MqttConnection {

    static private final String TAG = PartnerMqttConnection.class.getSimpleName();

    /**
     * Compared with the reason code of a failed connect token. On a match the app is treated as
     * banned: an error is broadcast, its stored connection is removed, and stop is called.
     */
    static private final int CONNACK_BANNED = 240;

    static private final long RESET_DELAY = 2 * 1000;    // 2 seconds
    static private final long RECONNECT_DELAY = 500;    // 0.5 second
    static private final long TOPIC_MANAGE_DELAY = 1000;    // 1 second

    /**
     * Sent as the MQTT user name at connect time, and put as the app id in every broadcast this
     * class sends.
     */
    private final String APP_ID;
    private final String BROKER_URI;        // broker uri
    /**
     * Sent as the MQTT password. A null key becomes an empty password in start.
     */
    private final String API_KEY;
    /**
     * Client id of the Paho client. It is also stamped into outgoing messages as sId, and
     * broadcastMessage strips it from incoming topics.
     */
    private final String CLIENT_ID;
    /**
     * Off, so the broker keeps the session's subscriptions between connects. TOPIC_MANAGE_RUNNABLE
     * relies on this when it keeps unsubscribes queued.
     */
    private final boolean CLEAN_SESSION = false;
    private final int ALIVE_INTERVAL;        // heartbeat interval

    /**
     * One instance serves every publish: its text is overwritten each time before it is serialized
     * with Gson.
     */
    private final PartnerMqttMessage mPartnerMqttMessage;   // mqtt message

    private Context mContext;
    /**
     * Chosen on the first start only: the caller's persistence, or else file persistence in a
     * private app directory, with memory persistence if that fails.
     */
    private MqttClientPersistence mPersistence;
    /**
     * Null between close() and the next connect(). connect() builds a new client only when this is
     * null.
     */
    private MqttAsyncClient mClient;
    private MqttConnectOptions mOpts;
    /**
     * Handed to the client as its ping sender. disconnect and close stop it and drop it.
     */
    private AlarmPingSender mAlarmPingSender;

    // concurrent sets: Paho's callback threads change them while the main thread reads them
    private Set<String> mTopicFilters;  // sub topic
    /**
     * Filled only from JSON arrays arriving on MqttReceiver.TOPIC_SUBSCRIPTIONS. Nothing here
     * removes entries.
     */
    private Set<String> mSubscriptions; // sub app
    /**
     * Holds an order only while it differs from mTopicFilters. getTopic overlays these orders onto
     * mTopicFilters.
     */
    private Hashtable<String, Boolean> mWaitingTopicOrders; // key: topic, value: sub(true), unsub(false)

    /**
     * Written by public calls, handler runnables, the receiver and Paho callbacks. Each transition
     * method checks it first and returns when the state does not match.
     */
    private volatile int mState;
    /**
     * Bound to the looper of the thread that constructs the connection, so RESET_RUNNABLE and
     * TOPIC_MANAGE_RUNNABLE run on that thread.
     */
    private final Handler HANDLER;
    /**
     * True while TOPIC_MANAGE_RUNNABLE is posted or repeating, so reserveTopicOrder starts at most
     * one chain. The runnable clears it when it finds the queue empty.
     */
    private volatile boolean mPostedTopicRunnable;




    /**
     * Only stores settings and seeds mTopicFilters; no network work starts until start. Null and
     * empty entries are dropped, so {"a", "", null} gives {"a"}.
     */
    PartnerMqttConnection(final String appId, final String brokerUri, final String apiKey, final String clientId, final String[] topic, final int aliveInterval) {

        APP_ID = appId;
        BROKER_URI = brokerUri;
        API_KEY = apiKey;
        CLIENT_ID = clientId;
        ALIVE_INTERVAL = aliveInterval;
        HANDLER = new Handler();

        mTopicFilters = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        if (topic != null) {
            for (final String s : topic) {
                if (s != null && s.length() != 0) {
                    mTopicFilters.add(s);
                }
            }
        }
        mSubscriptions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        mWaitingTopicOrders = new Hashtable<String, Boolean>();

        mPartnerMqttMessage = new PartnerMqttMessage();
        // Every published message carries the client id as sId.
        mPartnerMqttMessage.sId = CLIENT_ID;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public String getBrokerUri() {
        return BROKER_URI;
    }

    @Override
    public String getClientId() {
        return CLIENT_ID;
    }

    @Override
    public String getApiKey() {
        return API_KEY;
    }

    @Override
    public String[] getTopic() {
        // Reports the topic set as it will be once pending orders apply. Example: filters {a, b}
        // with pending {b: false, c: true} give {a, c}. Array order is unspecified because it
        // comes from a HashSet.
        final HashSet<String> allTopicFilterSet = new HashSet<String>();
        allTopicFilterSet.addAll(mTopicFilters);
        for (final Map.Entry<String, Boolean> entry : mWaitingTopicOrders.entrySet()) {
            if (entry.getValue()) {
                allTopicFilterSet.add(entry.getKey());
            } else {
                allTopicFilterSet.remove(entry.getKey());
            }
        }
        return allTopicFilterSet.toArray(new String[0]);
    }

    @Override
    public String[] getSubscriptions() {
        // Snapshot of the subscribed apps received so far.
        return mSubscriptions.toArray(new String[0]);
    }

    @Override
    public String getConnectionType() {
        return TYPE_PARTNER;
    }

    @Override
    public int getAliveInterval() {
        return ALIVE_INTERVAL;
    }

    @Override
    public int getState() {
        return mState;
    }

    /**
     * Moves the connection toward connecting according to its current state; only the first start
     * builds persistence and connect options. Every started branch registers the connectivity
     * receiver, whose network-available broadcast calls preConnect.
     */
    @Override
    void start(final Context context, final MqttClientPersistence persistence) {
        if (context == null) {
            Log.e(TAG, "start : context must not be null.");
            return;
        }

        // Stored on every call with a non-null context, even when already started. stop and the
        // broadcasts use the latest one.
        mContext = context;
        if (mState == STATE_WAIT_START) {
            mState = STATE_WAIT_CONNECTING;

            if (persistence == null) {
                try {
                    // The private directory named by MqttService.TAG holds the file persistence.
                    mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE).getAbsolutePath());
                } catch (final Exception e) {
                    e.printStackTrace();
                    // In-memory persistence keeps in-flight state only for the life of the
                    // process.
                    mPersistence = new MemoryPersistence();
                }
            } else {
                mPersistence = persistence;
            }

            mOpts = new MqttConnectOptions();
            mOpts.setCleanSession(CLEAN_SESSION);
            // Paho takes this value in seconds.
            mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
            mOpts.setUserName(APP_ID);
            try {
                mOpts.setPassword(API_KEY.toCharArray());
            } catch (NullPointerException e) {
                mOpts.setPassword(new char[0]);
            }

            context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (mState == STATE_STOPPING) {
            // A teardown is still running. With the state back at CONNECTING, that chain ends in
            // reConnect and retries after RECONNECT_DELAY instead of stopping.
            mState = STATE_CONNECTING;
            context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (mState == STATE_STOPED) {
            mState = STATE_WAIT_CONNECTING;
            // Connects after RESET_DELAY if a network is available. A connectivity broadcast
            // before then cancels this in preConnect and connects at once.
            HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
            context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            Log.e(TAG, "start : already started.");
        }
    }

    /**
     * This and unsubscribe only queue orders. The broker is contacted later from
     * TOPIC_MANAGE_RUNNABLE.
     */
    @Override
    void subscribe(final String[] topicFilter) {
        reserveTopicOrder(topicFilter, true);
    }

    @Override
    void unsubscribe(final String[] topicFilter) {
        reserveTopicOrder(topicFilter, false);
    }

    @Override
    void stop() {
        // Setting STATE_STOPPING first makes the disconnect/close/reConnect chain end in STATE_STOPED
        // instead of retrying.
        mState = STATE_STOPPING;
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second stop, and the exception is ignored.
            mContext.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception ignored) {
        }
        // disconnect's state check lets it run here only because the state is now STATE_STOPPING.
        disconnect();
    }

    /**
     * Drops the message, with a log, when there is no connected client. The text is wrapped in the
     * shared PartnerMqttMessage, serialized to JSON and sent at QoS 1; a null topic means
     * TOPIC_SEND_GCM. The outcome is only logged.
     */
    @Override
    void publish(String topic, String message) {
        if (mClient == null || !mClient.isConnected()) {
            Log.e(TAG, "Publish Fail: " + APP_ID + " is not connected");
            return;
        }
        mPartnerMqttMessage.text = message;
        String msg = new Gson().toJson(mPartnerMqttMessage);
        // String.getBytes uses the platform default charset.
        MqttMessage m = new MqttMessage(msg.getBytes());
        m.setQos(1);

        topic = (topic == null ? TOPIC_SEND_GCM : topic);
        try {

            // Messages to TOPIC_SEND_GCM go out without the debug log.
            if (!topic.equals(TOPIC_SEND_GCM)) {
                Log.d(TAG, "Publish\tTopic:\t" + topic + " Message:\t" + msg + " Qos:\t" + m.getQos());
            }
            mClient.publish(topic, m, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    Log.i(TAG, "Publish Success");
                }

                @Override
                public void onFailure(IMqttToken token, Throwable th) {
                    Log.i(TAG, "Publish Fail");
                }
            });
        } catch (MqttPersistenceException e1) {
            Log.e(TAG, "Publish Fail", e1);
        } catch (MqttException e1) {
            Log.e(TAG, "Publish Fail", e1);
        }
    }

    private void preConnect() {
        // Cancels a pending retry, so a connectivity event and the timer cannot both start a
        // connect. Only STATE_WAIT_CONNECTING moves on.
        HANDLER.removeCallbacks(RESET_RUNNABLE);
        if (mState == STATE_WAIT_CONNECTING) {
            mState = STATE_CONNECTING;
            connect();
        }
    }

    /**
     * Shared retry task, posted after RESET_DELAY by start and after RECONNECT_DELAY by reConnect.
     */
    private final Runnable RESET_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            // Without a network the state stays STATE_WAIT_CONNECTING, and the next connectivity broadcast retries.
            if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
                preConnect();
            }
        }
    };

    /**
     * Runs only in STATE_CONNECTING. A fresh MqttAsyncClient is built only when mClient is null. A leftover
     * client is first disconnected or closed, and that path ends in reConnect, which retries after
     * RECONNECT_DELAY.
     */
    private void connect() {
        if (mState != STATE_CONNECTING) {
            return;
        }

        if (isConnected()) {
            disconnect();
            return;
        }

        try {
            if (mClient != null) {
                close();
                return;
            }

            // Each client gets a new ping sender, because disconnect and close stop the old one.
            mAlarmPingSender = new AlarmPingSender(mContext, this);
            mClient = new MqttAsyncClient(BROKER_URI, CLIENT_ID, mPersistence, mAlarmPingSender);
            mClient.setCallback(this);
            // Paho calls these listeners on its own threads.
            mClient.connect(mOpts, null, new IMqttActionListener() {

                @Override
                public void onSuccess(final IMqttToken asyncActionToken) {
                    Log.i(TAG, APP_ID + " : mqtt connect success");

                    try {
                        for (final String topic : mTopicFilters.toArray(new String[mTopicFilters.size()])) {
                            Log.i(TAG, "subscribe topic: " + topic);
                        }

                        if (mTopicFilters.size() > 0) {
                            // Subscribes all stored filters in one request; new int[n] gives each
                            // of them QoS 0. Connected is reported only after this succeeds, and a
                            // failure tears the connection down for a retry.
                            mClient.subscribe(mTopicFilters.toArray(new String[mTopicFilters.size()]), new int[mTopicFilters.size()], null, new IMqttActionListener() {

                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    Log.i(TAG, APP_ID + " : mqtt subscribe success");

                                    onConnectingSuccess();
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    Log.e(TAG, APP_ID + " : mqtt subscribe fail", exception);

                                    disconnect();
                                }
                            });
                        } else {
                            Log.i(TAG, APP_ID + " : mqtt connecting success");

                            onConnectingSuccess();
                        }
                    } catch (final Exception e) {
                        Log.e(TAG, APP_ID + " : mqtt subscribe fail", e);

                        disconnect();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, APP_ID + " : mqtt connect fail", exception);

                    // A banned client is not retried. stop removes it from the stored and writable
                    // connections, and the teardown ends in STATE_STOPED.
                    if (asyncActionToken.getException() != null && asyncActionToken.getException().getReasonCode() == CONNACK_BANNED) {
                        broadcastError(MqttReceiver.ERROR_CODE_CONNACK_BANNED);
                        new MqttConnectionsDB(mContext).removeConnection(APP_ID);
                        MqttManager.getWritableConnections(mContext).remove(APP_ID);
                        stop();
                    } else {
                        // Any other failure closes the client and retries after RECONNECT_DELAY.
                        close();
                    }
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, APP_ID + " : mqtt connect fail", e);

            // Errors while building or starting the client take the same close-and-retry path.
            close();
        }
    }

    /**
     * If stop() was called while connecting, the new connection is torn down instead of reported.
     * "connected" is broadcast only on the STATE_CONNECTING -> STATE_CONNECTED step.
     */
    private void onConnectingSuccess() {
        if (mState == STATE_STOPPING || mState == STATE_STOPED) {
            stop();
        } else if (mState == STATE_CONNECTING) {
            mState = STATE_CONNECTED;
            final Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
            intent.addCategory(mContext.getPackageName());
            intent.putExtra(MqttReceiver.EXTRA_EVENT, MqttReceiver.EVENT_CONNECTED);
            intent.putExtra(MqttReceiver.EXTRA_APP_ID, APP_ID);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Only a connecting or stopping connection may be torn down. connectionLost and connect move
     * to STATE_CONNECTING before calling this. A failed disconnect skips close() and goes straight to
     * reConnect.
     */
    private void disconnect() {
        if (mState != STATE_CONNECTING && mState != STATE_STOPPING) {
            return;
        }

        try {
            if (mAlarmPingSender != null) {
                // The ping sender is stopped before the disconnect request goes out.
                mAlarmPingSender.stop();
                mAlarmPingSender = null;
            }

            // On success the chain goes on to close(). On failure it skips close and mClient stays
            // set, so the next connect() closes that client first.
            mClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(final IMqttToken asyncActionToken) {
                    Log.i(TAG, APP_ID + " : mqtt disconnect success");

                    close();
                }

                @Override
                public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                    Log.e(TAG, APP_ID + " : mqtt disconnect fail", exception);

                    reConnect();
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, APP_ID + " : mqtt disconnect fail", e);

            reConnect();
        }
    }

    /**
     * Releases the client and clears mClient even when close throws, then hands on to reConnect.
     * Like disconnect, it runs only while connecting or stopping.
     */
    private void close() {
        if (mState != STATE_CONNECTING && mState != STATE_STOPPING) {
            return;
        }

        try {
            mClient.close();
            Log.i(TAG, APP_ID + " : mqtt close success");
        } catch (final Exception e) {
            Log.e(TAG, APP_ID + " : mqtt close fail", e);
        }

        if (mAlarmPingSender != null) {
            mAlarmPingSender.stop();
            mAlarmPingSender = null;
        }
        mClient = null;

        reConnect();
    }

    /**
     * Queues each non-empty topic only when the order would change mTopicFilters. An order that
     * matches the current state cancels any pending opposite order instead. Example: with
     * mTopicFilters {a}, subscribe {a, b} stores b: true and drops any pending order for a. Only
     * the first call in a chain posts TOPIC_MANAGE_RUNNABLE.
     */
    private synchronized void reserveTopicOrder(final String[] topicFilter, final boolean subscribe) {
        if (topicFilter == null) {
            return;
        }

        for (final String topic : topicFilter) {
            if (topic != null && topic.length() != 0) {
                if (subscribe != mTopicFilters.contains(topic)) {
                    mWaitingTopicOrders.put(topic, subscribe);
                } else {
                    mWaitingTopicOrders.remove(topic);
                }
            }
        }

        if (!mPostedTopicRunnable) {
            mPostedTopicRunnable = true;
            HANDLER.post(TOPIC_MANAGE_RUNNABLE);
        }
    }

    private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            // The chain ends only when a pass finds the queue empty. The next reserveTopicOrder
            // starts it again.
            if (mWaitingTopicOrders.size() == 0) {
                mPostedTopicRunnable = false;
                return;
            }

            // Orders are sent only when connected. Each order leaves the queue as it is sent, and
            // putTopicFilter puts it back if the request fails.
            if (mState == STATE_CONNECTED) {
                final HashSet<String> subscribeTopicFilterSet = new HashSet<String>();
                final HashSet<String> unsubscribeTopicFilterSet = new HashSet<String>();
                final HashSet<String> formattedSubscribeTopicFilter = new HashSet<String>();
                final HashSet<String> formattedUnsubscribeTopicsFilter = new HashSet<String>();

                // iterate over a copy, entries are removed from the table inside the loop
                for (final Map.Entry<String, Boolean> entry : new HashSet<Map.Entry<String, Boolean>>(mWaitingTopicOrders.entrySet())) {
                    final String input = entry.getKey();
                    if (entry.getValue()) {
                        addSubscribedTopic(subscribeTopicFilterSet, formattedSubscribeTopicFilter, input);
                    } else {
                        addUnsubscribedTopic(unsubscribeTopicFilterSet, formattedUnsubscribeTopicsFilter, input);
                    }
                    mWaitingTopicOrders.remove(entry.getKey());
                }
                // The add helpers fill both sets with the same topics, so each request and its
                // completion handler see identical topics.
                subscribe(formattedSubscribeTopicFilter, subscribeTopicFilterSet);
                unsubscribe(formattedUnsubscribeTopicsFilter, unsubscribeTopicFilterSet);

                // Repeats every TOPIC_MANAGE_DELAY until a pass finds the queue empty.
                HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
            } else if (mState != STATE_CONNECTING) {
                // Subscribes fold into the next connect. Unsubscribes also stay queued until
                // connected, as the broker keeps the session's subscriptions (clean session off).
                for (final Map.Entry<String, Boolean> entry : new HashSet<Map.Entry<String, Boolean>>(mWaitingTopicOrders.entrySet())) {
                    // Example: pending {c: true, d: false} with filters {d} leaves filters {c} and
                    // pending {d: false}.
                    if (entry.getValue()) {
                        mTopicFilters.add(entry.getKey());
                        mWaitingTopicOrders.remove(entry.getKey());
                    } else {
                        mTopicFilters.remove(entry.getKey());
                    }
                }
                HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
            } else {
                // While connecting, orders wait. connect's own subscribe uses mTopicFilters as
                // they stood when it was issued.
                HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
            }
        }

    };

    /**
     * Stores the topic in both the request set and the completion set.
     */
    private void addSubscribedTopic(final HashSet<String> subscribeTopicFilterSet, final HashSet<String> formattedSubscribeTopicFilter, final String input) {
        subscribeTopicFilterSet.add(input);
        formattedSubscribeTopicFilter.add(input);
    }

    private void addUnsubscribedTopic(final HashSet<String> unSubscribeTopicFilterSet, final HashSet<String> formattedUnsubscribeTopicsFilter, final String input) {
        unSubscribeTopicFilterSet.add(input);
        formattedUnsubscribeTopicsFilter.add(input);
    }

    /**
     * Sends one subscribe at QoS 0 for all topics. Success commits them to mTopicFilters; a
     * failure, including an exception from the call, requeues them.
     */
    private void subscribe(final HashSet<String> formattedSubscribeTopicFilter, final HashSet<String> subscribeTopicFilterSet) {
        if (formattedSubscribeTopicFilter.size() > 0) {
            try {
                mClient.subscribe(formattedSubscribeTopicFilter.toArray(new String[0]), new int[formattedSubscribeTopicFilter.size()], null, new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        removeTopicFilter(subscribeTopicFilterSet, true);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        putTopicFilter(subscribeTopicFilterSet, true, exception);
                    }
                });
            } catch (MqttException e) {
                putTopicFilter(subscribeTopicFilterSet, true, e);
            }
        }
    }

    /**
     * Works like the subscribe overload, without QoS. Success removes the topics from
     * mTopicFilters, and failure requeues them as unsubscribes.
     */
    private void unsubscribe(final HashSet<String> formattedUnsubscribeTopicsFilter, final HashSet<String> unsubscribeTopicFilterSet) {
        if (formattedUnsubscribeTopicsFilter.size() > 0) {
            try {
                mClient.unsubscribe(unsubscribeTopicFilterSet.toArray(new String[0]), null, new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        removeTopicFilter(unsubscribeTopicFilterSet, false);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        putTopicFilter(unsubscribeTopicFilterSet, false, exception);
                    }
                });
            } catch (MqttException e) {
                putTopicFilter(unsubscribeTopicFilterSet, false, e);
            }
        }
    }

    /**
     * Commits a completed request to mTopicFilters, then drops queued orders for those topics only
     * if they point the same way. Example: after subscribing a, a queued a: true is dropped, but
     * an a: false queued meanwhile stays for the next pass.
     */
    private void removeTopicFilter(final HashSet<String> topicFilterSet, boolean isSubscribed) {

        if (isSubscribed) {
            Log.i(TAG, APP_ID + " : mqtt subscribe success");
            mTopicFilters.addAll(topicFilterSet);
        } else {
            Log.i(TAG, APP_ID + " : mqtt unsubscribe success");
            mTopicFilters.removeAll(topicFilterSet);
        }

        for (String s : topicFilterSet) {
            if (mWaitingTopicOrders.containsKey(s)) {
                boolean remove = isSubscribed ? mWaitingTopicOrders.get(s) : !mWaitingTopicOrders.get(s);
                if (remove) {
                    mWaitingTopicOrders.remove(s);
                }
            }
        }
    }

    /**
     * Requeues the failed topics for the next pass, except where a newer order for the same topic
     * was queued after the request was sent.
     */
    private void putTopicFilter(final HashSet<String> topicFilterSet, boolean isSubscribed, Throwable e) {
        Log.e(TAG, APP_ID + " : mqtt " + (isSubscribed ? "subscribe" : "unsubscribe") + " fail", e);

        for (String s : topicFilterSet) {
            if (!mWaitingTopicOrders.containsKey(s)) {
                mWaitingTopicOrders.put(s, isSubscribed);
            }
        }
    }

    /**
     * Last step of the teardown chain. While connecting it schedules RESET_RUNNABLE after
     * RECONNECT_DELAY; while stopping it settles in STATE_STOPED. Any other state is left
     * unchanged.
     */
    private void reConnect() {
        if (mState == STATE_CONNECTING) {
            mState = STATE_WAIT_CONNECTING;
            HANDLER.postDelayed(RESET_RUNNABLE, RECONNECT_DELAY);
        } else if (mState == STATE_STOPPING) {
            mState = STATE_STOPED;
        }
    }

    private boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }

    /**
     * Calls preConnect only when a network is available; a broadcast without a network is ignored.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.i(TAG, "Connectivity Changed");
                if (DeviceInfoUtils.isNetworkAvailable(context)) {
                    preConnect();
                }
            }
        }
    };

    /**
     * Sends the topic relative to the client id. For client id "c1", "c1" becomes "" and "c1/news"
     * becomes "news". replace removes every "c1/" in the topic, not only a leading one.
     */
    private void broadcastMessage(final String topic, final MqttPayload payload) {
        final Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra(MqttReceiver.EXTRA_EVENT, MqttReceiver.EVENT_MESSAGE_ARRIVED);
        intent.putExtra(MqttReceiver.EXTRA_APP_ID, APP_ID);
        if (topic.equals(CLIENT_ID)) {
            intent.putExtra(MqttReceiver.EXTRA_TOPIC, "");
        } else {
            intent.putExtra(MqttReceiver.EXTRA_TOPIC, topic.replace(CLIENT_ID + "/", ""));
        }
        intent.putExtra(MqttReceiver.EXTRA_PAYLOAD, payload);
        mContext.sendBroadcast(intent);
    }

    /**
     * Codes outside the known set are reported as ERROR_CODE_OTHER_ERROR, so receivers see only a
     * fixed set of codes.
     */
    private void broadcastError(final String errorCode) {
        final Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra(MqttReceiver.EXTRA_EVENT, MqttReceiver.EVENT_ERROR);
        intent.putExtra(MqttReceiver.EXTRA_APP_ID, APP_ID);

        if (MqttReceiver.ERROR_CODE_NETWORK_ERROR.equals(errorCode) || MqttReceiver.ERROR_CODE_BAD_PARAMETERS.equals(errorCode) || MqttReceiver.ERROR_CODE_WRONG_API_KEY.equals(errorCode) || MqttReceiver.ERROR_CODE_ALL_BROKER_IS_BUSY.equals(errorCode) || MqttReceiver.ERROR_CODE_CONNACK_BANNED.equals(errorCode)) {
            intent.putExtra(MqttReceiver.EXTRA_ERROR_CODE, errorCode);
        } else {
            intent.putExtra(MqttReceiver.EXTRA_ERROR_CODE, MqttReceiver.ERROR_CODE_OTHER_ERROR);
        }

        mContext.sendBroadcast(intent);
    }

    // MqttCallback implements
    @Override
    public void connectionLost(final Throwable cause) {
        // Receivers hear of the loss before any reconnect starts.
        final Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra(MqttReceiver.EXTRA_EVENT, MqttReceiver.EVENT_CONNECTION_LOST);
        intent.putExtra(MqttReceiver.EXTRA_APP_ID, APP_ID);
        mContext.sendBroadcast(intent);

        Log.e(TAG, APP_ID + " : connectionLost(" + cause.getMessage() + ")");

        // The lost event is broadcast in every state, but teardown starts only from connected.
        // Moving to STATE_CONNECTING lets disconnect() and close() proceed and reConnect schedule a retry.
        if (mState == STATE_CONNECTED) {
            mState = STATE_CONNECTING;
            disconnect();
        }
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage message) throws Exception {
        // The raw bytes are parsed into an MqttPayload, whose text type tells whether getMessage
        // holds bytes or a String.
        final MqttPayload payload = getParsedPayload(message.getPayload());

        // text type BINARY carries the message as a byte array
        Log.d(TAG, APP_ID + " : Topic:\t" + topic + " Message:\t" + (payload.getTextType() == MqttPayload.BINARY ? new String((byte[]) payload.getMessage()) : (String) payload.getMessage()) + " QoS:\t" + message.getQos());

        // The subscriptions topic is consumed here, not broadcast. Its payload must be a JSON
        // array of strings, each added to mSubscriptions; any other payload makes the JSONArray
        // constructor throw out of messageArrived.
        if (MqttReceiver.TOPIC_SUBSCRIPTIONS.equals(topic)) {
            final JSONArray subApps = new JSONArray(payload.getTextType() == MqttPayload.BINARY ? new String((byte[]) payload.getMessage()) : (String) payload.getMessage());
            for (int i = 0, n = subApps.length(); i < n; i++) {
                mSubscriptions.add(subApps.getString(i));
            }
        } else {
            broadcastMessage(topic, payload);
        }
    }

    /**
     * Publish outcomes are logged by the publish listener instead.
     */
    @Override
    public void deliveryComplete(final IMqttDeliveryToken token) {
        // do nothing
    }
}
