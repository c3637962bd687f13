/*
 * Holds a single shared static object that code can synchronize on.
 */
package app.sync;

public class SyncLock {

    public static final Object lock = new Object();
}
