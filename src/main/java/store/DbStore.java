package store;

/** A store a table accessor is opened on (BaseTableDao(DbStore)). */
public interface DbStore {
}
