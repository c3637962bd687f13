package tables;

import store.DbStore;

/** The table of a DbStore that a BaseTableDao opened on that store works on. */
public class TableHandle {
    /**
     * Set once; the handle always refers to the store it was built with.
     */
    public final DbStore store;

    public TableHandle(DbStore store) {
        this.store = store;
    }
}
