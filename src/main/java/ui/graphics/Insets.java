/*
 * Immutable four-side inset values with value equality and hashing. The factory method of returns
 * the shared EMPTY instance for all-zero input.
 */
package ui.graphics;

public final class Insets {

    public static final Insets EMPTY = new Insets(0, 0, 0, 0);
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets of(int left, int top, int right, int bottom) {
        // Reusing EMPTY saves an allocation; equals still treats any all-zero Insets as equal to
        // it.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) return EMPTY;
        else return new Insets(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Insets.class != o.getClass()) return false;
        Insets other = (Insets) o;
        if (this.bottom != other.bottom) return false;
        if (this.left != other.left) return false;
        if (this.right != other.right) return false;
        return this.top == other.top;
    }

    @Override
    public int hashCode() {
        // 31-multiplier hash over left, top, right, bottom, e.g. (1, 2, 3, 4) steps through 1, 33,
        // 1026, 31810.
        int hash = left;
        hash = 31 * hash + top;
        hash = 31 * hash + right;
        hash = 31 * hash + bottom;
        return hash;
    }

    @Override
    public String toString() {
        return "Insets{"
                + "left=" + left
                + ", top=" + top
                + ", right=" + right
                + ", bottom=" + bottom
                + '}';
    }
}
