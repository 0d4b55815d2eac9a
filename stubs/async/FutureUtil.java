/*
 * Stand-in for the watch library's future helper: a small working replacement that hands on to
 * java.util.concurrent.
 */
package async;

import java.util.concurrent.ExecutionException;

public final class FutureUtil {

    private FutureUtil() {
    }

    /** Waits for the result and returns it; a failed result throws ExecutionException. */
    public static <T> T await(PendingResult<T> result) throws ExecutionException, InterruptedException {
        return result.future.get();
    }
}
