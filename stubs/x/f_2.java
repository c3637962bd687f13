// Small working replacement for androidx core's RequestExecutor (outside library code, not served
// here) under its shrunk name: one background thread for font fetches.
package x;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class f_2 {
    /**
     * This thread never ends, unlike androidx's font thread, which stops after ten idle seconds.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fonts");
        t.setDaemon(true);
        return t;
    });

    /** Runs the task. */
    public void a(Runnable task) {
        executor.execute(task);
    }

    /** Runs callable and waits at most timeoutMillis for its result; a timeout counts as an interrupt. */
    public <T> T b(Callable<T> callable, int timeoutMillis) throws InterruptedException {
        try {
            return executor.submit(callable).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    /** Receives a value. */
    public interface c_2<T> {
        void a(T value);
    }
}
