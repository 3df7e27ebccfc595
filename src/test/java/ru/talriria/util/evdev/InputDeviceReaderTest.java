/*
 * Checks the decoding of 16-byte input event records. Each record holds seconds and microseconds
 * as 32-bit ints, type and code as 16-bit values and a 32-bit value, all little-endian. The first
 * test writes records into a named pipe given to the reader as a "path:" device and collects the
 * onInputEvent callbacks. The second decodes a single record with extreme field values.
 */
package ru.talriria.util.evdev;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talriria.util.Util;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceReaderTest {

    @Test
    public void recordsFromTheDevicePathReachTheReader() throws Exception {
        // A named pipe stands in for the device node, which stays open as a device does.
        File device = new File(RuntimeEnvironment.getApplication().getCacheDir(), "event3");
        // mkfifo makes a pipe at the cache path through Util.exec.
        Util.exec("mkfifo", device.getPath());
        List<String> events = new ArrayList<>();
        // The reader is never stored or started here, so building it alone starts reading the
        // device.
        new InputDeviceReader("path:" + device, Logger.getLogger("evdev")) {
            @Override
            public void onInputEvent(InputDeviceEvent event) {
                // Callbacks come on the reader's own thread, so the list is guarded by its lock.
                synchronized (events) {
                    events.add(event.type + ":" + event.code + ":" + event.value);
                }
            }
        };
        // Opening a FIFO for writing blocks until a reader has opened it, so the writes wait for
        // the reader.
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(record(1700000000, 5, InputDeviceReader.EV_KEY, 30, 1));
            out.write(record(1700000000, 9, InputDeviceReader.EV_SYN, 0, 0));
            // Polls for up to 100 × 50 ms, 5 seconds, before the pipe is closed.
            for (int i = 0; i < 100 && events.size() < 2; i++) {
                Thread.sleep(50);
            }
        }
        synchronized (events) {
            assertEquals(List.of("1:30:1", "0:0:0"), events);
        }
    }

    @Test
    public void eventFieldsAreReadLittleEndianWithUnsignedTypeAndCode() {
        // 0xF0000001 is negative as an int and 0x8003 and 0xFFFF are negative as shorts, so the
        // expected values show seconds, type and code read unsigned while value keeps its sign.
        InputDeviceEvent event = new InputDeviceEvent(record(0xF0000001, 999999, 0x8003, 0xFFFF, -5));
        assertEquals(0xF0000001L, event.seconds);
        assertEquals(999999, event.microseconds);
        assertEquals(0x8003, event.type);
        assertEquals(0xFFFF, event.code);
        assertEquals(-5, event.value);
    }

    /**
     * 4 + 4 + 2 + 2 + 4 bytes make the 16-byte record.
     */
    static byte[] record(int seconds, int microseconds, int type, int code, int value) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).putInt(microseconds)
                .putShort((short) type).putShort((short) code).putInt(value).array();
    }
}
