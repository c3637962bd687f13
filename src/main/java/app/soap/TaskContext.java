package app.soap;

/**
 * What a registration request (DataInterchangeTask) reports to: the context its dialogs use and
 * the callback (a TeleHealthSettingsFragment.ConnectionTimeoutListener) told of the result.
 */
public class TaskContext {
    /**
     * Typed Object, so each user casts context and callback to what it expects.
     */
    public Object context;
    public Object callback;
}
