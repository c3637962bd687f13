package bounds;

/**
 * The step of a timeslots.Interval.
 */
public final class Step {
    public final long value;

    public Step(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Step && ((Step) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
