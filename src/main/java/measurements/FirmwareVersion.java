package measurements;

/**
 * The device firmware version reported by command 0x20.
 */
public class FirmwareVersion {
    /**
     * Fields are set once in the constructor; no value is range-checked.
     */
    public final int major;
    public final int minor;
    public final int patch;

    public FirmwareVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }
}
