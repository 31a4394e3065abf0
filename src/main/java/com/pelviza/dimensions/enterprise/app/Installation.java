/*
 * Gives the app a persistent installation id. The first getId creates a file in the app's files
 * directory holding a random UUID, reads it back, and caches that text in a static field for later
 * calls. All file work goes through a replaceable IFileAccessor, with RealFileAccessor as the
 * default. setFileAccessor swaps the accessor and clears the cache, so the next getId reads
 * through the new one.
 */
package com.pelviza.dimensions.enterprise.app;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    static final String FILENAME = "WFDInstallation";
    /**
     * Cached id: null until the first successful getId, and set back to null by setFileAccessor.
     */
    static String sID = null;
    static IFileAccessor fileAccessor = new RealFileAccessor();

    /**
     * Synchronized on the class, so two concurrent first calls cannot both create the file with
     * different UUIDs. The id returned is always the file's content as read back, not the UUID
     * just generated, so an existing file wins. Any failure, checked or not, surfaces as the
     * unchecked InstallationFileException and leaves the cache null, so a later call tries again.
     */
    public synchronized static String getId(Context context) {
        if (sID == null) {
            File installation = fileAccessor.getInstallationFile(context);
            try {
                if (!fileAccessor.exists(installation)) {
                    writeInstallationFile(installation, UUID.randomUUID().toString());
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new InstallationFileException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        return fileAccessor.readInstallationFile(installation);
    }

    private static void writeInstallationFile(File installation, String id) throws IOException {
        fileAccessor.writeInstallationFile(installation, id);
    }

    public static void setFileAccessor(IFileAccessor fa) {
        fileAccessor = fa;
        sID = null;
    }

    public static IFileAccessor getFileAccessor() {
        return fileAccessor;
    }

    public interface IFileAccessor {
        public File                 getInstallationFile(Context context);
        public boolean              exists(File installation);
        public String               readInstallationFile(File installation) throws IOException;
        public boolean              writeInstallationFile(File installation, String id) throws IOException;

        public RandomAccessFile     getRandomAccessFile(File installation) throws FileNotFoundException;
        public FileOutputStream     getFileOutputStream(File installation) throws FileNotFoundException;
        public boolean              readFully(RandomAccessFile file, byte[] bytes) throws IOException;
    }

    public static class RealFileAccessor implements IFileAccessor {
        public File getInstallationFile(Context context) {
            return new File(context.getFilesDir(), FILENAME);
        }

        public boolean exists(File installation) {
            return installation.exists();
        }

        public String readInstallationFile(File installation) throws IOException {
            try (RandomAccessFile f = getRandomAccessFile(installation)) {
                // The buffer is sized to the whole file, so the id is the full file content,
                // decoded with the platform default charset.
                byte[] bytes = new byte[(int) f.length()];
                readFully(f, bytes);
                return new String(bytes);
            }
        }

        /**
         * When file is null the read is skipped and bytes stay unchanged; the result is true in
         * both cases.
         */
        public boolean readFully(RandomAccessFile file, byte[] bytes) throws IOException {
            if (file != null) {
                file.readFully(bytes);
            }
            return true;
        }

        public boolean writeInstallationFile(File installation, String id) throws IOException {
            try (FileOutputStream out = getFileOutputStream(installation)) {
                out.write(id.getBytes());
            } catch (IOException e) {
                // A partly written file would be read back as the id by the next getId.
                installation.delete();
                throw e;
            }
            return true;
        }

        public FileOutputStream getFileOutputStream(File installation) throws FileNotFoundException {
            // Creates the file, or truncates an existing one before writing.
            return new FileOutputStream(installation);
        }

        public RandomAccessFile getRandomAccessFile(File installation) throws FileNotFoundException {
            return new RandomAccessFile(installation, "r");
        }
    }
}
