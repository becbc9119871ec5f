package app.ble;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    /**
     * Byte 0 XOR byte 2 is 0xed minus the command's table value at a random index 1..11 (over
     * many frames every one of them, and nothing else, turns up); byte 1 is even.
     */
    @Test
    public void buildCommandFrames() {
        BleClient client = new BleClient(RuntimeEnvironment.getApplication(), null);
        int[] commands = {0x11, 0x22, 0x33, 0x44, 0x55};
        int[][] tables = {client.valuesFor17, client.valuesFor34, client.valuesFor51, client.valuesFor68, client.valuesFor85};
        for (int c = 0; c < commands.length; c++) {
            Set<Integer> expected = new HashSet<>();
            for (int r = 1; r <= 11; r++) {
                expected.add(0xed - tables[c][r]);
            }
            Set<Integer> sent = new HashSet<>();
            for (int i = 0; i < 500; i++) {
                byte[] frame = client.buildCommand(commands[c]);
                sent.add((frame[0] ^ frame[2]) & 0xff);
                assertEquals(0, frame[1] & 1);
            }
            assertEquals(expected, sent);
        }
    }
}
