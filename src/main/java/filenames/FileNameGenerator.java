package filenames;

/**
 * The app's file-name generator (image loader's FileNameGenerator).
 */
public interface FileNameGenerator {
    /** The file name under which the item named by the URI or key is stored. */
    String generate(String uri);
}
