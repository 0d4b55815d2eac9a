/*
 * Stand-in for the link to paired watches, a device that no machine here has. It keeps the
 * watches connected now (none until connect is called) and delivers data to them.
 */
package devices;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import async.PendingResult;

public final class DeviceRepository {

    private static final DeviceRepository INSTANCE = new DeviceRepository();

    private final Map<String, Device> connected = new ConcurrentHashMap<>();
    private final AtomicInteger requestIds = new AtomicInteger();

    private DeviceRepository() {
    }

    /** The watches. */
    public static DeviceRepository of(Context context) {
        return INSTANCE;
    }

    /** The messages to the watches. */
    public static DeviceRepository messagesOf(Context context) {
        return INSTANCE;
    }

    /** Connects a watch with this id, or gives the one already connected. */
    public static Device connect(String id) {
        return INSTANCE.connected.computeIfAbsent(id, Device::new);
    }

    public PendingResult<List<Device>> getDevices() {
        return new PendingResult<>(CompletableFuture.completedFuture(new ArrayList<>(connected.values())));
    }

    /** Delivers data under path to the watch and gives a request id; fails for an id not connected. */
    public PendingResult<Integer> sendData(String deviceId, String path, byte[] data) {
        Device device = connected.get(deviceId);
        CompletableFuture<Integer> result = new CompletableFuture<>();
        if (device == null) {
            result.completeExceptionally(new IllegalStateException("Watch not connected: " + deviceId));
        } else {
            device.receive(path, data);
            result.complete(requestIds.incrementAndGet());
        }
        return new PendingResult<>(result);
    }
}
