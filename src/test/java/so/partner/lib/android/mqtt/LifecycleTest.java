/*
 * Drives MqttService through its lifecycle against the base class's Moquette broker. Raw sockets
 * stand in where a broker must refuse or stall. Covered are bans, lost connections, destroy and
 * boot restore, alarm pings, general connections, the connection limit, stopping mid-connect,
 * retries and error mapping. Each test queues starts with MqttManager, hands them over with
 * deliverStarts, raises the network with networkUp, then waits on receiver events, connection
 * states or broker records.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.partner.lib.android.mqtt.MessagingTest.set;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LifecycleTest extends MqttTestBase {

    /**
     * The connection as MqttManager currently holds it, or null once it has been removed.
     */
    MqttConnection live(String appId) {
        return MqttManager.getConnections(app).get(appId);
    }

    /**
     * Reads the database afresh on every call, so it shows whether the connection is still
     * persisted.
     */
    boolean stored(String appId) {
        return new MqttConnectionsDB(app).getMqttConnections().containsKey(appId);
    }

    /** The scheduled alarm that starts the service (revive) or sends a broadcast (ping), if any. */
    ScheduledAlarm alarm(boolean revive) {
        // Returns the first alarm of the wanted kind: a service intent marks the revive alarm and
        // a broadcast intent marks the ping alarm.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (revive ? shadowOf(alarm.operation).isServiceIntent() : shadowOf(alarm.operation).isBroadcastIntent()) {
                return alarm;
            }
        }
        return null;
    }

    /** A raw broker's part: reads the client's CONNECT and answers CONNACK with the return code. */
    static void answerConnect(Socket socket, int returnCode) throws IOException {
        // Reads the fixed-header byte, then takes the next single byte as the whole remaining
        // length and skips that many bytes, so the CONNECT must be under 128 bytes. The reply is a
        // CONNACK with remaining length 2 and no session-present flag.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.read();
        in.readFully(new byte[in.read()]);
        socket.getOutputStream().write(new byte[] { 0x20, 0x02, 0x00, (byte) returnCode });
    }

    @Test
    public void bannedConnackRemovesAndStopsTheConnection() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket when the try ends makes
        // accept throw, which ends the answering thread.
        try (ServerSocket banning = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Every attempt, retries included, gets the same refusing code, which the
                        // test expects to reach the app as the banned error.
                        answerConnect(banning.accept(), 0xF0);
                    }
                } catch (IOException closed) {
                }
            }).start();
            MqttManager.connect(app, APP_ID, "tcp://127.0.0.1:" + banning.getLocalPort(), API_KEY, CLIENT_ID, new String[0]);
            deliverStarts();
            MqttConnection connection = live(APP_ID);
            networkUp();

            awaitEvent("error " + APP_ID + " " + MqttReceiver.ERROR_CODE_CONNACK_BANNED);
            // Besides the error, a ban must stop the connection and drop it from both memory and
            // the database.
            await(() -> connection.getState() == MqttConnection.STATE_STOPED);
            assertNull(live(APP_ID));
            assertFalse(stored(APP_ID));
        }
    }

    @Test
    public void lostConnectionIsReportedAndReconnects() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#");
        events.clear();

        // Dropping the client at the broker must produce a lost event followed by an automatic
        // reconnect.
        broker.disconnectClient(CLIENT_ID);
        awaitEvent("lost " + APP_ID);
        awaitEvent("connected " + APP_ID);
        assertEquals(MqttConnection.STATE_CONNECTED, live(APP_ID).getState());
    }

    @Test
    public void bootRestoresStoredConnectionsAndDestroyStopsThem() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#");
        connect("app2", "client2");
        MqttConnection first = live(APP_ID);
        MqttConnection second = live("app2");

        // Destroying the service stops every connection and leaves the revive alarm with no repeat
        // interval.
        service.destroy();
        await(() -> first.getState() == MqttConnection.STATE_STOPED && second.getState() == MqttConnection.STATE_STOPED);
        assertEquals(0, alarm(true).getIntervalMs());

        // Clearing the table and the service makes the boot path rebuild both. The connections
        // come back from the database, and deliverStarts creates a new service instance.
        setConnections(null);
        service = null;
        events.clear();
        new AppReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliverStarts();
        assertEquals(set(APP_ID, "app2"), MqttManager.getConnections(app).keySet());
        // After boot the revive alarm repeats every 10 seconds.
        assertEquals(10 * 1000, alarm(true).getIntervalMs());
        networkUp();
        awaitEvent("connected " + APP_ID);
        awaitEvent("connected app2");
    }

    @Test
    public void alarmPingsKeepTheConnectionAliveAndStopCancelsThem() throws Exception {
        // An alive interval of 1 makes pings due very often, so the loop below fires the ping
        // alarm 16 times, 250 ms apart, about four seconds in all.
        MqttManager.connect(app, APP_ID, uri, API_KEY, CLIENT_ID, new String[0], 1);
        deliverStarts();
        networkUp();
        awaitEvent("connected " + APP_ID);

        for (int i = 0; i < 16; i++) {
            Thread.sleep(250);
            // Fires the ping alarm by hand and idles the main looper so the receiver runs. No lost
            // event and a single client at the broker show that the pings kept the session up.
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(false));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(events.contains("lost " + APP_ID));
        assertEquals(1, broker.listConnectedClients().size());

        MqttManager.disconnect(app, APP_ID);
        deliverStarts();
        // Disconnect must cancel the ping alarm as well as remove the connection.
        await(() -> live(APP_ID) == null && alarm(false) == null);
    }

    @Test
    public void generalConnectionConnectsReceivesSubscribesPublishesAndStops() throws Exception {
        MqttClient peer = peer("room/2");
        // ACTION_CONNECT_OTHER builds a general connection straight from extras, with no API key
        // and without MqttManager.
        Intent intent = new Intent(app, MqttService.class).setAction(MqttService.ACTION_CONNECT_OTHER)
            .putExtra("app_id", "gen").putExtra("server_uri", uri).putExtra("client_id", "client3")
            .putExtra("topic_filters", new String[] { "client3/#" }).putExtra("alive_interval", 60);
        app.startService(intent);
        deliverStarts();
        networkUp();
        MqttConnection connection = live("gen");
        await(() -> connection.getState() == MqttConnection.STATE_CONNECTED);
        assertEquals(MqttConnection.TYPE_GENERAL, new MqttConnectionsDB(app).getMqttConnections().get("gen").getConnectionType());

        // For a general connection the topic reaches the app in full, with the client id prefix
        // still on it.
        peer.publish("client3/news", framed(0, 1d, 1d, "hello"));
        awaitEvent("message gen client3/news");
        MqttManager.subscribe(app, "gen", new String[] { "room/1" });
        deliverStarts();
        await(() -> brokerLog.contains("sub room/1"));
        peer.publish("room/1", framed(0, 1d, 2d, "room"));
        awaitEvent("message gen room/1");
        MqttManager.publish(app, "gen", "room/2", "hi");
        deliverStarts();
        // The text goes out as JSON with the client id as sId, at QoS 1.
        await(() -> peerReceived.contains("room/2 {\"sId\":\"client3\",\"text\":\"hi\"} qos1"));

        MqttManager.disconnect(app, "gen");
        deliverStarts();
        // Once the connection is stopped, only the peer is left at the broker.
        await(() -> connection.getState() == MqttConnection.STATE_STOPED && broker.listConnectedClients().size() == 1);
        peer.disconnect();
    }

    @Test
    public void aFourthConnectionIsRefused() throws Exception {
        // All four connects are queued before one delivery. The first three are kept, and the
        // fourth is refused without being stored.
        for (int i = 1; i <= 4; i++) {
            MqttManager.connect(app, "app" + i, uri, API_KEY, "client" + i, null);
        }
        deliverStarts();

        assertEquals(set("app1", "app2", "app3"), MqttManager.getConnections(app).keySet());
        assertFalse(stored("app4"));
        // The disconnect is queued ahead of the new connect and handled first, so the freed slot
        // lets app4 in.
        MqttManager.disconnect(app, "app3");
        MqttManager.connect(app, "app4", uri, API_KEY, "client4", null);
        deliverStarts();
        assertTrue(stored("app4"));
    }

    @Test
    public void stopWhileConnectingEndsStopped() throws Exception {
        // This socket accepts the TCP connection but sends nothing until answerConnect, which
        // holds the connection in STATE_CONNECTING.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            MqttManager.connect(app, APP_ID, "tcp://127.0.0.1:" + slow.getLocalPort(), API_KEY, CLIENT_ID, null);
            deliverStarts();
            networkUp();
            Socket socket = slow.accept();
            MqttConnection connection = live(APP_ID);
            assertEquals(MqttConnection.STATE_CONNECTING, connection.getState());

            // The stop comes before the accepting CONNACK, and the connection must still end
            // stopped rather than connected.
            connection.stop();
            answerConnect(socket, 0);
            await(() -> connection.getState() == MqttConnection.STATE_STOPED);
        }
    }

    @Test
    public void aFailedConnectIsRetried() throws Exception {
        // With the broker down, the connect fails and the connection waits to retry.
        broker.stopServer();
        MqttManager.connect(app, APP_ID, uri, API_KEY, CLIENT_ID, null);
        deliverStarts();
        networkUp();
        await(() -> live(APP_ID).getState() == MqttConnection.STATE_WAIT_CONNECTING);

        // startBroker binds the same port as uri, so the retry reaches the new broker.
        startBroker();
        awaitEvent("connected " + APP_ID);
    }

    @Test
    public void anErrorCodeOutsideTheListReachesTheAppAsOtherError() throws Exception {
        PartnerMqttConnection connection = new PartnerMqttConnection(APP_ID, uri, API_KEY, CLIENT_ID, null, 60);
        connection.start(app, null);
        // broadcastError is private, so reflection calls it directly.
        java.lang.reflect.Method broadcastError = PartnerMqttConnection.class.getDeclaredMethod("broadcastError", String.class);
        broadcastError.setAccessible(true);

        // A code outside the receiver's known list is reported as OTHER_ERROR and a known code as
        // itself, both in call order once the main looper runs.
        broadcastError.invoke(connection, "SERVER_ON_FIRE");
        broadcastError.invoke(connection, MqttReceiver.ERROR_CODE_WRONG_API_KEY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("error " + APP_ID + " OTHER_ERROR", "error " + APP_ID + " WRONG_API_KEY"), events);
    }
}
