package format;

/** Builds a storage path into the given buffer (RecordDao.getPath) and returns it. */
public interface PathBuilder {
    /**
     * The caller supplies sb; the built path comes back as the result.
     */
    String build(StringBuilder sb, int depth);
}
