/*
 * Stand-in for the watch library's pending result: a small working replacement that hands on to
 * java.util.concurrent. A result that may still be pending, or may have failed.
 */
package async;

import java.util.concurrent.CompletableFuture;

public class PendingResult<T> {

    final CompletableFuture<T> future;

    public PendingResult(CompletableFuture<T> future) {
        this.future = future;
    }
}
