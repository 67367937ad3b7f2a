/*
 * Walks one partner connection through a whole session as a runnable demo that prints instead of
 * asserting. It starts a Moquette broker on a free port, registers PrintingReceiver, and connects
 * a server client subscribed to room/# and $CMD/sendToken. The app then connects, receives a
 * framed message, subscribes, publishes, sends a push token and lists its connections before it
 * unsubscribes and disconnects. Every MqttManager call only queues a service start, so
 * startServices must run after each batch before waiting.
 */
package so.partner.lib.android.mqtt.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import so.partner.lib.android.mqtt.MqttManager;
import so.partner.lib.android.mqtt.MqttPayload;
import so.partner.lib.android.mqtt.MqttReceiver;
import so.partner.lib.android.mqtt.MqttService;

/**
 * The library at work in a host app: this class plays the app and Android, a Moquette broker on
 * 127.0.0.1 stands in for the service's broker. Run it with: mvn -B test -Dtest=MqttExample
 */
@RunWith(RobolectricTestRunner.class)
public class MqttExample {

    /**
     * Volatile because receiver and Paho callbacks set these on other threads while waitFor polls
     * them on the test thread.
     */
    static volatile boolean connected;
    static volatile boolean messageArrived;
    static volatile int serverReceived;

    /** The app's receiver: prints each callback. */
    public static class PrintingReceiver extends MqttReceiver {
        @Override
        protected void onMessage(Context context, String appId, String topic, MqttPayload payload) {
            System.out.println("message  " + appId + " on '" + topic + "': " + payload.getMessage()
                + " (sent " + payload.getSendDate() + ", key " + payload.getMessageKey() + ", mine " + payload.isMine() + ")");
            messageArrived = true;
        }

        @Override
        protected void onError(Context context, String appId, String errorCode) {
            System.out.println("error    " + appId + ": " + errorCode);
        }

        @Override
        protected void onConnected(Context context, String appId) {
            System.out.println("connected " + appId);
            connected = true;
        }

        @Override
        protected void connectionLost(Context context, String appId) {
            System.out.println("lost     " + appId);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MqttService> service;

    @Test
    public void run() throws Exception {
        String uri;
        // Binds port 0 only to learn a free port, then releases it so the broker can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            uri = "tcp://127.0.0.1:" + socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", uri.substring(uri.lastIndexOf(':') + 1));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("allow_anonymous", "true");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(props));

        // The event action is spelled out here and must match the action the library broadcasts;
        // the package name is added as the category.
        IntentFilter filter = new IntentFilter("so.partner.lib.android.mqtt.MQTT_EVENT");
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new PrintingReceiver(), filter);

        MqttClient server = new MqttClient(uri, "server", new MemoryPersistence());
        server.connect();
        IMqttMessageListener printer = (topic, m) -> {
            System.out.println("server got on '" + topic + "': " + new String(m.getPayload()));
            serverReceived++;
        };
        // One listener on both topics counts what the server gets, so serverReceived reaches 2
        // after the room publish and the token.
        server.subscribe(new String[] { "room/#", "$CMD/sendToken" }, new int[] { 1, 1 }, new IMqttMessageListener[] { printer, printer });

        MqttManager.connect(app, "app1", uri, "key1", "client1", new String[] { "client1/#", "$CMD/subscriptions" });
        startServices();
        // The connectivity broadcast comes after the service is started, in the same order the
        // tests use.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> connected);

        byte[] text = "hello from the server".getBytes("UTF-8");
        // Framed as the library expects: flag 0, then the send time and message key 42 as doubles,
        // then the text. With topic client1/news, the app sees the topic news.
        server.publish("client1/news", new MqttMessage(ByteBuffer.allocate(17 + text.length)
            .put((byte) 0).putDouble(System.currentTimeMillis()).putDouble(42).put(text).array()));
        waitFor(() -> messageArrived);

        // Subscribe is queued before publish in the same batch, and startServices hands them over
        // in that order.
        MqttManager.subscribe(app, "app1", new String[] { "room/1" });
        MqttManager.publish(app, "app1", "room/1", "hi room");
        MqttManager.sendGcmApiKey(app, "app1", "push-token-123");
        startServices();
        waitFor(() -> serverReceived == 2);

        for (so.partner.lib.android.mqtt.MqttConnection c : MqttManager.getConnections(app).values()) {
            System.out.println("connection " + c.getAppId() + " broker " + c.getBrokerUri() + " topics "
                + Arrays.toString(c.getTopic()) + " state " + c.getState());
        }

        MqttManager.unsubscribe(app, "app1", new String[] { "room/1" });
        MqttManager.disconnect(app, "app1");
        startServices();
        // Once app1 has disconnected, only the server client stays at the broker.
        waitFor(() -> broker.listConnectedClients().size() == 1);
        System.out.println("disconnected app1, connections left: " + MqttManager.getConnections(app).size());

        server.disconnect();
        broker.stopServer();
    }

    /** Android's part: each recorded start reaches the one MqttService instance. */
    private void startServices() {
        Intent intent;
        // Drains the recorded starts; the first intent builds and creates the single service
        // instance, and each intent then goes to onStartCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MqttService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 200 rounds of 100 ms looper time and 50 ms real sleep, so a
        // stuck step shows as missing output rather than as a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
