/*
 * Stand-in for a paired watch, a device that no machine here has. It keeps what it received, so
 * that a run can read what the watch got.
 */
package devices;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Device {

    private final String id;
    final BlockingQueue<Map.Entry<String, byte[]>> received = new LinkedBlockingQueue<>();

    Device(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The next path and data this watch received, or null when none comes within the time. */
    public Map.Entry<String, byte[]> nextReceived(long timeout, TimeUnit unit) throws InterruptedException {
        return received.poll(timeout, unit);
    }

    void receive(String path, byte[] data) {
        received.add(new AbstractMap.SimpleImmutableEntry<>(path, data));
    }
}
