/*
 * Tests the message traffic of a partner connection through MqttService against the base class's
 * broker. It covers delivery and payload parsing, subscribing and unsubscribing, orders queued
 * while disconnected, and publishing. It also covers the push token, disconnecting one connection
 * of two, reading connections back from the database and the subscription-list command topic. A
 * peer client plays the service's server: it publishes framed payloads and records what it
 * receives.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

public class MessagingTest extends MqttTestBase {

    /**
     * Compares topic arrays regardless of order; ConnectionRulesTest and LifecycleTest import it.
     */
    static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * live reads the in-memory table and stored reads the database, so a test can check that both
     * copies agree.
     */
    MqttConnection live() {
        return MqttManager.getConnections(app).get(APP_ID);
    }

    MqttConnection stored() {
        return new MqttConnectionsDB(app).getMqttConnections().get(APP_ID);
    }

    @Test
    public void messageReachesReceiverWithTopicRelativeToClientId() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#");
        MqttClient peer = peer();

        // Topics under the client id reach the app with the prefix and its slash removed:
        // client1/news gives news, and client1 alone gives an empty topic.
        peer.publish(CLIENT_ID + "/news", framed(1, 1700000000000d, 42d, "hello"));
        peer.publish(CLIENT_ID, framed(0, 5d, 7d, "to me"));
        awaitEvent("message " + APP_ID + " news");
        awaitEvent("message " + APP_ID + " ");

        // Flag 1 marks the first payload as mine. The send-date double comes back as the same
        // long, and the message key 42d comes back as the text 42.
        MqttPayload news = payloads.get(0);
        assertEquals("hello", news.getMessage());
        assertEquals(1700000000000L, news.getSendDate());
        assertEquals("42", news.getMessageKey());
        assertTrue(news.isMine());
        assertEquals("to me", payloads.get(1).getMessage());
        assertFalse(payloads.get(1).isMine());
        peer.disconnect();
    }

    @Test
    public void subscribeAndUnsubscribeChangeTopicsAndDelivery() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#");
        MqttClient peer = peer();
        String[] rooms = { "room/1", "room/2" };

        MqttManager.subscribe(app, APP_ID, rooms);
        deliverStarts();
        // Waits until the broker has logged both subscriptions, so the publishes cannot overtake
        // them.
        await(() -> brokerLog.containsAll(Arrays.asList("sub room/1", "sub room/2")));
        peer.publish("room/1", framed(0, 1d, 1d, "one"));
        peer.publish("room/2", framed(0, 1d, 2d, "two"));
        awaitEvent("message " + APP_ID + " room/1");
        awaitEvent("message " + APP_ID + " room/2");
        // The added topics are held in memory and written to the database alike.
        assertEquals(set(CLIENT_ID + "/#", "room/1", "room/2"), set(live().getTopic()));
        assertEquals(set(CLIENT_ID + "/#", "room/1", "room/2"), set(stored().getTopic()));

        MqttManager.unsubscribe(app, APP_ID, rooms);
        deliverStarts();
        await(() -> brokerLog.containsAll(Arrays.asList("unsub room/1", "unsub room/2")));
        events.clear();
        // The marker is published after room/1 on a topic that is still subscribed. Waiting for
        // the marker gives a room/1 message time to show up had the unsubscribe not held.
        peer.publish("room/1", framed(0, 1d, 3d, "gone"));
        peer.publish(CLIENT_ID + "/news", framed(0, 1d, 4d, "marker"));
        awaitEvent("message " + APP_ID + " news");
        assertFalse(events.contains("message " + APP_ID + " room/1"));
        assertEquals(set(CLIENT_ID + "/#"), set(live().getTopic()));
        assertEquals(set(CLIENT_ID + "/#"), set(stored().getTopic()));
        peer.disconnect();
    }

    @Test
    public void ordersWhileNotConnectedReachTheBrokerOnConnect() throws Exception {
        // Before networkUp the connection is not connected, so the orders below are only recorded.
        // The unsubscribe cancels the initial room/1, which then never reaches the broker as a
        // subscribe.
        MqttManager.connect(app, APP_ID, uri, API_KEY, CLIENT_ID, new String[] { "room/1" });
        deliverStarts();
        MqttManager.subscribe(app, APP_ID, new String[] { "room/2" });
        MqttManager.unsubscribe(app, APP_ID, new String[] { "room/1" });
        deliverStarts();
        networkUp();
        awaitEvent("connected " + APP_ID);

        assertTrue(brokerLog.contains("sub room/2"));
        assertFalse(brokerLog.contains("sub room/1"));
        assertEquals(set("room/2"), set(live().getTopic()));
        // the broker keeps the session (clean session off), so the unsubscribe must reach it too
        await(() -> brokerLog.contains("unsub room/1"));
    }

    @Test
    public void publishSendsJsonAtQos1AndDropsWhileNotConnected() throws Exception {
        MqttClient peer = peer("room/#");
        MqttManager.connect(app, APP_ID, uri, API_KEY, CLIENT_ID, new String[0]);
        deliverStarts();
        // Sent before the network is up, this publish is dropped; the exact list below proves it
        // never arrives.
        MqttManager.publish(app, APP_ID, "room/1", "too early");
        deliverStarts();
        networkUp();
        awaitEvent("connected " + APP_ID);

        MqttManager.publish(app, APP_ID, "room/1", "text");
        // Bytes are sent as text in the same JSON shape as a string.
        MqttManager.publish(app, APP_ID, "room/2", "bytes".getBytes());
        deliverStarts();
        await(() -> peerReceived.size() >= 2);
        assertEquals(Arrays.asList("room/1 {\"sId\":\"client1\",\"text\":\"text\"} qos1",
            "room/2 {\"sId\":\"client1\",\"text\":\"bytes\"} qos1"), peerReceived);
        peer.disconnect();
    }

    @Test
    public void pushTokenIsPublishedToSendToken() throws Exception {
        MqttClient peer = peer(MqttConnection.TOPIC_SEND_GCM);
        connect(APP_ID, CLIENT_ID);

        // The token goes to TOPIC_SEND_GCM, which the expected string shows as $CMD/sendToken, in
        // the same JSON shape.
        MqttManager.sendGcmApiKey(app, APP_ID, "token1");
        deliverStarts();
        await(() -> peerReceived.contains("$CMD/sendToken {\"sId\":\"client1\",\"text\":\"token1\"} qos1"));
        peer.disconnect();
    }

    @Test
    public void disconnectRemovesAndStopsTheConnection() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#");
        connect("app2", "client2");
        MqttClient peer = peer("room/#");
        MqttConnection connection = live();

        // Disconnect must stop the connection, end its broker session and remove it from memory
        // and the database, while app2 stays.
        MqttManager.disconnect(app, APP_ID);
        deliverStarts();
        await(() -> connection.getState() == MqttConnection.STATE_STOPED);
        await(() -> broker.listConnectedClients().stream().noneMatch(c -> c.getClientID().equals(CLIENT_ID)));
        assertFalse(MqttManager.getConnections(app).containsKey(APP_ID));
        assertFalse(new MqttConnectionsDB(app).getMqttConnections().containsKey(APP_ID));

        // the connection left keeps its own persistence, so its QoS 1 publish still goes out
        MqttManager.publish(app, "app2", "room/1", "still here");
        deliverStarts();
        await(() -> peerReceived.size() == 1);
        peer.disconnect();
    }

    @Test
    public void connectionsAreListedFromTheDatabase() throws Exception {
        MqttManager.connect(app, APP_ID, uri, API_KEY, CLIENT_ID, new String[] { "a", "b" });
        MqttManager.connect(app, "app2", uri, "key2", "client2", null, 30);
        deliverStarts();
        // Dropping the in-memory table makes getConnections rebuild it from the database.
        setConnections(null);

        Hashtable<String, MqttConnection> connections = MqttManager.getConnections(app);
        assertEquals(set(APP_ID, "app2"), connections.keySet());
        MqttConnection first = connections.get(APP_ID);
        // No alive interval was given for the first app, so 600 is stored as the default, along
        // with the partner type.
        assertEquals(Arrays.asList(APP_ID, uri, CLIENT_ID, API_KEY, MqttConnection.TYPE_PARTNER, 600),
            Arrays.asList(first.getAppId(), first.getBrokerUri(), first.getClientId(), first.getApiKey(), first.getConnectionType(), first.getAliveInterval()));
        assertEquals(set("a", "b"), set(first.getTopic()));
        MqttConnection second = connections.get("app2");
        // The null topics of app2 come back as an empty array, and its alive interval as the 30
        // that was passed.
        assertEquals(Arrays.asList("app2", "client2", "key2", 30, 0),
            Arrays.asList(second.getAppId(), second.getClientId(), second.getApiKey(), second.getAliveInterval(), second.getTopic().length));
    }

    @Test
    public void subscribedAppsArriveOnTheirCommandTopic() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#", MqttReceiver.TOPIC_SUBSCRIPTIONS);
        MqttClient peer = peer();

        // A message on the subscriptions topic is parsed as a JSON array of app ids into
        // getSubscriptions. It never reaches onMessage, as the empty payload list shows.
        peer.publish(MqttReceiver.TOPIC_SUBSCRIPTIONS, framed(0, 1d, 1d, "[\"a1\",\"a2\",\"a3\"]"));
        await(() -> live().getSubscriptions().length == 3);
        assertEquals(set("a1", "a2", "a3"), set(live().getSubscriptions()));
        assertTrue(payloads.isEmpty());
        peer.disconnect();
    }
}
