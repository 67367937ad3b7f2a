/*
 * Shared scaffolding for the service tests under Robolectric. setUp picks a free port and starts
 * an in-memory Moquette broker there, with an interceptor that records connects, subscribes and
 * unsubscribes. It also registers AppReceiver, which turns library broadcasts into event strings.
 * Tests queue starts with MqttManager, hand them to a single MqttService with deliverStarts, raise
 * connectivity with networkUp, and poll with await while the main looper runs. tearDown stops live
 * connections, clears MqttManager's static table and stops the broker.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the app and Android around the library: a Moquette broker, the app's receiver, service starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class MqttTestBase {
    static final String APP_ID = "app1";
    static final String API_KEY = "key1";
    static final String CLIENT_ID = "client1";

    Application app;
    Server broker;
    String uri;
    ServiceController<MqttService> service;
    /**
     * The recording lists are synchronized because broker threads, Paho threads and the main
     * looper append to them while the test thread polls.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<MqttPayload> payloads = Collections.synchronizedList(new ArrayList<>());
    final List<InterceptConnectMessage> brokerConnects = Collections.synchronizedList(new ArrayList<>());
    final List<String> brokerLog = Collections.synchronizedList(new ArrayList<>());
    final List<String> peerReceived = Collections.synchronizedList(new ArrayList<>());

    /** The app's receiver: records each callback as "event appId [detail]". */
    public static class AppReceiver extends MqttReceiver {
        /**
         * Static so that any AppReceiver instance, including one a test builds for a boot
         * broadcast, records into the current test's lists; setUp points them there.
         */
        static List<String> events;
        static List<MqttPayload> payloads;

        @Override
        protected void onMessage(Context context, String appId, String topic, MqttPayload payload) {
            payloads.add(payload);
            events.add("message " + appId + " " + topic);
        }

        @Override
        protected void onError(Context context, String appId, String errorCode) {
            events.add("error " + appId + " " + errorCode);
        }

        @Override
        protected void onConnected(Context context, String appId) {
            events.add("connected " + appId);
        }

        @Override
        protected void connectionLost(Context context, String appId) {
            events.add("lost " + appId);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The connection table is a static field of MqttManager and would otherwise carry over
        // from the previous test.
        setConnections(null);
        // Binds port 0 only to learn a free port, then releases it for the broker; uri keeps that
        // port for later restarts.
        try (ServerSocket socket = new ServerSocket(0)) {
            uri = "tcp://127.0.0.1:" + socket.getLocalPort();
        }
        startBroker();
        AppReceiver.events = events;
        AppReceiver.payloads = payloads;
        IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
        // The receiver is registered for the library's event action, with the package name as its
        // category.
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new AppReceiver(), filter);
    }

    @After
    public void tearDown() throws Exception {
        for (MqttConnection connection : MqttManager.getConnections(app).values()) {
            // Live connections are stopped before the broker goes down, and the table is then
            // cleared for the next test.
            connection.stop();
        }
        setConnections(null);
        broker.stopServer();
    }

    static void setConnections(Object table) throws Exception {
        // Replaces MqttManager's private static connections table by reflection. Null makes the
        // next getConnections read the database again, which several tests rely on.
        java.lang.reflect.Field field = MqttManager.class.getDeclaredField("connections");
        field.setAccessible(true);
        field.set(null, table);
    }

    void startBroker() throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        // Reuses uri's port, so a broker restarted mid-test is reachable at the same uri.
        props.setProperty("port", uri.substring(uri.lastIndexOf(':') + 1));
        props.setProperty("websocket_port", "disabled");
        // Each broker starts with no stored sessions or messages, and anonymous clients such as
        // the peer may connect.
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                // Connect messages are kept whole so tests can read the username and password the
                // library sent.
                brokerConnects.add(msg);
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                // Logged as sub or unsub plus the topic filter, the exact strings the tests wait
                // for.
                brokerLog.add("sub " + msg.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
                brokerLog.add("unsub " + msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    /** Hands each recorded service start to MqttService, as Android would: one instance, created once. */
    void deliverStarts() {
        Intent intent;
        // Drains Robolectric's queue of started services. The first intent builds and creates the
        // service, and every intent then goes to onStartCommand with start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MqttService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    /** The broadcast Android sends when the network comes up. */
    void networkUp() {
        // Idling the main looper delivers this broadcast to the registered receivers before the
        // method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock included) until the condition holds, for 10 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing the looper clock 100 ms and sleeping 50 ms so
        // background threads can act. That is about 10 s of real time and 20 s of looper time, and
        // the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    /** An app connecting through MqttManager, with the network up, until onConnected. */
    void connect(String appId, String clientId, String... topics) throws InterruptedException {
        MqttManager.connect(app, appId, uri, API_KEY, clientId, topics);
        deliverStarts();
        networkUp();
        awaitEvent("connected " + appId);
    }

    /** A second client, as the service's server: records "topic payload" of what it receives. */
    MqttClient peer(String... topics) throws Exception {
        // The client id is always peer, so a test holds one peer at a time; under MQTT a second
        // connect with the same id would replace the first session.
        MqttClient peer = new MqttClient(uri, "peer", new MemoryPersistence());
        peer.connect();
        for (String topic : topics) {
            // Each message is recorded as topic, payload text and QoS, for example room/2 followed
            // by the JSON and qos1.
            peer.subscribe(topic, 1, (t, m) -> peerReceived.add(t + " " + new String(m.getPayload()) + " qos" + m.getQos()));
        }
        return peer;
    }

    /** The payload framing: flag byte, send date and message key as big-endian doubles, then UTF-8 text. */
    static MqttMessage framed(int flag, double sendDate, double messageKey, String text) {
        // The header is 17 bytes: one flag byte and two 8-byte doubles, big-endian as ByteBuffer
        // writes by default, followed by the UTF-8 text.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(17 + text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
        buffer.put((byte) flag).putDouble(sendDate).putDouble(messageKey).put(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new MqttMessage(buffer.array());
    }
}
