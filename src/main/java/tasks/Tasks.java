/*
 * Exposes one shared Executor instance, created when the class first loads.
 */
package tasks;

import executors.DefaultExecutor;

import java.util.concurrent.Executor;

public final class Tasks {
    public static final Executor executor = new DefaultExecutor();
}
