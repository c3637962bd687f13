package bounds;

/**
 * One end of a timeslots.Interval: a value and whether the end itself is inside.
 */
public final class Boundary {
    public final long value;
    public final boolean inclusive;

    public Boundary(long value, boolean inclusive) {
        this.value = value;
        this.inclusive = inclusive;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Boundary && ((Boundary) o).value == value && ((Boundary) o).inclusive == inclusive;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value) * 31 + (inclusive ? 1 : 0);
    }

    @Override
    public String toString() {
        return (inclusive ? "=" : "") + value;
    }
}
