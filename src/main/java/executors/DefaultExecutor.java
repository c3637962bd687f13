package executors;

import android.os.Looper;

import java.util.concurrent.Executor;

import ui2.MainHandler;

/**
 * Runs each command on the main thread, through a handler on the main looper.
 */
public final class DefaultExecutor implements Executor {
    /**
     * Made once with the executor, so every command goes through this one handler.
     */
    public final MainHandler handler = new MainHandler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
