package futures;

import java.util.concurrent.Future;

/** A future handed in by the caller. */
public interface ListenableFuture<V> extends Future<V> {
}
