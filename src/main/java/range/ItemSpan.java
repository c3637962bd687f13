package range;

/** A run of wheel items: the first item's index and how many follow from it. */
public class ItemSpan {
    public int first;
    /**
     * A plain mutable holder; nothing checks that count is non-negative.
     */
    public int count;
}
