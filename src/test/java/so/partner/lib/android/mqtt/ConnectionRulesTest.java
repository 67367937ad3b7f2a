/*
 * Exercises two rules of PartnerMqttConnection without a broker or service. One is how a raw
 * payload splits into a flag byte, two 8-byte header values and a body. The other is how subscribe
 * and unsubscribe orders made before connecting cancel each other. JUnit builds a fresh instance
 * for each test, so each test starts from the single topic a.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.partner.lib.android.mqtt.MessagingTest.set;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    private final PartnerMqttConnection connection =
        new PartnerMqttConnection("app", "tcp://127.0.0.1:1", "key", "client", new String[] { "a" }, 60);

    @Test
    public void payloadHeaderIsSeventeenBytesThenFlagBitsGiveMineTypeAndSpecial() {
        // Sixteen bytes are one short of the 17-byte header, so no payload comes back; exactly
        // seventeen give an empty text message.
        assertNull(connection.getParsedPayload(new byte[16]));
        MqttPayload empty = connection.getParsedPayload(new byte[17]);
        assertEquals("", empty.getMessage());
        assertFalse(empty.isMine());
        byte[] mine = new byte[17];
        mine[0] = 1;
        assertTrue(connection.getParsedPayload(mine).isMine());

        byte[] flags = new byte[18];
        // This flag value yields mine, binary and special at once, and a binary payload keeps the
        // body after the header as raw bytes.
        flags[0] = (byte) 0x8F;
        flags[17] = 'x';
        MqttPayload binary = connection.getParsedPayload(flags);
        assertEquals(Arrays.asList(true, MqttPayload.BINARY, true),
            Arrays.asList(binary.isMine(), binary.getTextType(), binary.isSpecialMessage()));
        assertArrayEquals(new byte[] { 'x' }, (byte[]) binary.getMessage());
    }

    @Test
    public void anOrderMatchingTheTopicsCancelsThePendingOpposite() {
        // Unsubscribing a and then subscribing b leaves only b, while the reverse pair afterwards
        // ends with only a.
        connection.unsubscribe(new String[] { "a" });
        connection.subscribe(new String[] { "b" });
        assertEquals(set("b"), set(connection.getTopic()));

        connection.subscribe(new String[] { "a" });
        connection.unsubscribe(new String[] { "b" });
        assertEquals(set("a"), set(connection.getTopic()));
    }
}
