/*
 * Replaces Wearable's two static factory methods so the code under test gets whatever clients a
 * test stored.
 */
package ru.cynevio.majordroid;

import android.content.Context;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands out the watch link that a test sets, as Google Play services, which no machine here has, would. */
@Implements(Wearable.class)
public class ShadowWearable {

    /**
     * Null until a test assigns them; the context argument is never used.
     */
    static NodeClient nodes;
    static MessageClient messages;

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return nodes;
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return messages;
    }
}
