/*
 * Each picture is saved into a .tmp sibling of its final file, which is renamed into place only
 * after the whole stream has been copied. getFile gives the same path for lookups as save uses for
 * writing, since both use the generator. clear deletes the folder's direct entries.
 */
package disccache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import filenames.FileNameGenerator;

/**
 * Image loader: keeps downloaded pictures as files in one folder, named by a file-name generator.
 */
public class FileDiscCache {
    public final File cacheDir;
    public final FileNameGenerator fileNameGenerator;

    public FileDiscCache(File cacheDir, FileNameGenerator fileNameGenerator) {
        this.cacheDir = cacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    public File getFile(String imageUri) {
        return new File(cacheDir, fileNameGenerator.generate(imageUri));
    }

    /** Writes the stream to the picture's file; a partial file is removed on failure. */
    public File save(String imageUri, InputStream in) throws IOException {
        // If the folder still cannot be made, the FileOutputStream constructor below throws.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = getFile(imageUri);
        // Writing beside the file means the path getFile returns never holds a half-written
        // picture.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            out.close();
            tmp.delete();
            throw e;
        }
        out.close();
        // If the rename fails, the finished temp file is removed and the failure is reported as an
        // IOException.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
        return file;
    }

    public void clear() {
        // listFiles returns null when the folder does not exist or is not a directory.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
