package source;

import store.DbStore;

/** The store a RecordDao is opened on (RecordDao(RecordSource)). */
public interface RecordSource extends DbStore {
}
