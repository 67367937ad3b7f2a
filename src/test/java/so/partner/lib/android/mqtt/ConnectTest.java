/*
 * Checks the public connect call. A full call leaves a connected, stored connection that
 * authenticates with the app id as username and the API key bytes as password. A call with a blank
 * API key starts no service at all.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class ConnectTest extends MqttTestBase {

    @Test
    public void connectStoresStartsAndConnectsWithApiKey() throws Exception {
        connect(APP_ID, CLIENT_ID, CLIENT_ID + "/#");

        assertEquals(MqttConnection.STATE_CONNECTED, MqttManager.getConnections(app).get(APP_ID).getState());
        assertTrue(new MqttConnectionsDB(app).getMqttConnections().containsKey(APP_ID));
        assertEquals(APP_ID, brokerConnects.get(0).getUsername());
        assertArrayEquals(API_KEY.getBytes(), brokerConnects.get(0).getPassword());
    }

    @Test
    public void emptyParameterStartsNothing() {
        // Only the API key is blank here, and that alone keeps MqttService from being started.
        MqttManager.connect(app, APP_ID, uri, "", CLIENT_ID, new String[] { "news" });

        assertNull(shadowOf(app).getNextStartedService());
    }
}
