package org.selnolin.poultrymgr.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.selnolin.poultrymgr.R;

/**
 * File helpers for the app folders under Constants (backup, export, tmp, images).
 *
 * Below Android Q those folders are absolute paths on external storage. From Q on, Constants
 * gives them as paths relative to the external storage root (e.g. "Download/PoultryManager/tmp",
 * the same relative paths the MediaStore inserts use), and getAPISpecificFile turns such a path
 * into the real public folder.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;
    private static final String ZIP_EXTENSION = ".zip";
    /** SQLite companion files that belong to one database file. */
    private static final String[] SQLITE_SIDE_FILE_SUFFIXES = {"-journal", "-wal", "-shm"};

    private FileUtils() {
    }

    /**
     * Outcome of a copy. Status is Constants.ACTION_SUCCESS (1) or Constants.ACTION_FAIL (0);
     * the message is localised and ready to show to the user.
     */
    public static class CopyResults {
        private final int status;
        private final String message;

        CopyResults(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Resolves an app folder path. From Q on, a relative path (as Constants gives them) is taken
     * relative to the public external storage root, which is where the MediaStore inserts with
     * the same RELATIVE_PATH end up. Absolute paths, and every path below Q, are used as given.
     */
    public static File getAPISpecificFile(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !new File(path).isAbsolute()) {
            return Environment.getExternalStoragePublicDirectory(path);
        }
        return new File(path);
    }

    /**
     * Creates the app folders under Constants when they are missing. Returns false when external
     * storage is not mounted or a folder cannot be created, so callers can treat the storage as
     * unusable.
     */
    public static boolean initAppDirs(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "External storage is not mounted: " + Environment.getExternalStorageState());
            return false;
        }

        final String[] appDirs = {
                Constants.ROOT_DIR,
                Constants.BACKUP_DIR,
                Constants.UPGRADE_BACKUP_DIR,
                Constants.EXPORT_DIR,
                Constants.RESTORE_EXPORT_DIR,
                Constants.TEMP_DIR,
                Constants.IMAGES_DIR
        };
        for (String appDir : appDirs) {
            if (!createFolder(context, appDir)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the folder, with any missing parents, at the resolved path. True when the folder
     * exists afterwards; false when the path is taken by a plain file or cannot be created.
     */
    public static boolean createFolder(Context context, String path) {
        File folder = getAPISpecificFile(path);
        if (folder.isDirectory()) {
            return true;
        }
        if (folder.mkdirs() || folder.isDirectory()) {
            return true;
        }
        Log.e(TAG, "Could not create folder: " + folder.getPath());
        return false;
    }

    /**
     * Copies between two app folders: both paths are resolved with getAPISpecificFile and the
     * source is kept.
     */
    public static CopyResults copyFile(Context context, File source, File destination) {
        return copyFile(context, source, true, destination, true, false);
    }

    /**
     * Copies source over destination. Missing parent folders of the destination are created and
     * an existing destination is replaced. The data goes to a hidden temporary file beside the
     * destination first and is renamed into place at the end, so a failed copy never leaves a
     * half-written destination behind.
     *
     * @param context             used for the result messages
     * @param source              file to copy
     * @param sourceInAppDir      true when source is an app folder path to resolve with
     *                            getAPISpecificFile
     * @param destination         file to create or replace
     * @param destinationInAppDir true when destination is an app folder path to resolve with
     *                            getAPISpecificFile
     * @param isRestore           true when a staged copy is restored over a database file: after a
     *                            successful copy the destination's stale SQLite journal files are
     *                            removed, so they cannot be replayed onto the restored data, and
     *                            the staged source is deleted
     * @return status 1 with a success message, or status 0 with the reason
     */
    public static CopyResults copyFile(Context context, File source, boolean sourceInAppDir,
                                       File destination, boolean destinationInAppDir,
                                       boolean isRestore) {
        final File src = sourceInAppDir ? getAPISpecificFile(source.getPath()) : source;
        final File dst = destinationInAppDir ? getAPISpecificFile(destination.getPath()) : destination;

        if (!src.isFile()) {
            Log.e(TAG, "Copy source not found: " + src.getPath());
            return new CopyResults(Constants.ACTION_FAIL,
                    context.getString(R.string.file_copy_source_missing, src.getPath()));
        }

        File tempFile = null;
        try {
            if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                throw new IOException("Source and destination are the same file");
            }

            File parent = dst.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Could not create folder " + parent.getPath());
            }

            tempFile = new File(parent, "." + dst.getName() + ".part");
            try (InputStream in = new BufferedInputStream(new FileInputStream(src));
                 FileOutputStream out = new FileOutputStream(tempFile)) {
                copyStream(in, out);
                out.flush();
                // Make sure the bytes are on disk before the rename publishes them.
                out.getFD().sync();
            }

            if (!tempFile.renameTo(dst)) {
                // Some file systems refuse to rename over an existing file.
                if (dst.exists() && !dst.delete()) {
                    throw new IOException("Could not replace " + dst.getPath());
                }
                if (!tempFile.renameTo(dst)) {
                    throw new IOException("Could not move the copy to " + dst.getPath());
                }
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Copy from " + src.getPath() + " to " + dst.getPath() + " failed", e);
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
            return new CopyResults(Constants.ACTION_FAIL,
                    context.getString(R.string.file_copy_error, dst.getPath(), String.valueOf(e.getMessage())));
        }

        if (isRestore) {
            for (String suffix : SQLITE_SIDE_FILE_SUFFIXES) {
                File sideFile = new File(dst.getPath() + suffix);
                if (sideFile.exists() && !sideFile.delete()) {
                    Log.w(TAG, "Could not delete " + sideFile.getPath());
                }
            }
            if (!src.delete()) {
                Log.w(TAG, "Could not delete the restored copy " + src.getPath());
            }
            return new CopyResults(Constants.ACTION_SUCCESS,
                    context.getString(R.string.file_restore_success, src.getName()));
        }

        return new CopyResults(Constants.ACTION_SUCCESS,
                context.getString(R.string.file_copy_success, dst.getPath()));
    }

    /**
     * Names of the plain files in the resolved folder, newest first: the app's backup and export
     * names end in a timestamp, so reverse name order puts the latest on top. Sub-folders and
     * hidden files (such as unfinished copies) are left out. A missing folder gives an empty list.
     */
    public static List<String> listFilesInDir(String path) {
        List<String> names = new ArrayList<>();
        File[] entries = getAPISpecificFile(path).listFiles();
        if (entries == null) {
            return names;
        }
        for (File entry : entries) {
            if (entry.isFile() && !entry.getName().startsWith(".")) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names, Collections.reverseOrder());
        return names;
    }

    /**
     * Deletes a file, or a folder with everything inside it. True when nothing is left at the
     * path; a null or missing file also counts as deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Could not delete " + file.getPath());
            return false;
        }
        return true;
    }

    /**
     * Packs the plain files of a folder into a zip beside it, named after the folder plus ".zip".
     * Entries are stored flat under their file names. The folder path is resolved with
     * getAPISpecificFile; the returned name is the unresolved path (folder path + ".zip"), in the
     * same form as the folder path given.
     *
     * @return the zip path, or null when the folder is missing, empty or cannot be packed
     */
    public static String zip(Context context, File folder) {
        final File sourceDir = getAPISpecificFile(folder.getPath());
        File[] entries = sourceDir.listFiles();
        if (entries == null) {
            Log.e(TAG, "Nothing to zip, folder not found: " + sourceDir.getPath());
            return null;
        }
        List<File> files = new ArrayList<>();
        for (File entry : entries) {
            if (entry.isFile() && !entry.getName().startsWith(".")) {
                files.add(entry);
            }
        }
        if (files.isEmpty()) {
            Log.e(TAG, "Nothing to zip, folder is empty: " + sourceDir.getPath());
            return null;
        }
        Collections.sort(files);

        final String zipPath = folder.getPath() + ZIP_EXTENSION;
        final File zipFile = getAPISpecificFile(zipPath);
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (File file : files) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zipEntry.setTime(file.lastModified());
                out.putNextEntry(zipEntry);
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    copyStream(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not zip " + sourceDir.getPath(), e);
            if (zipFile.exists() && !zipFile.delete()) {
                zipFile.deleteOnExit();
            }
            return null;
        }

        // Lets the new archive show up right away, e.g. when the phone is browsed from a computer.
        MediaScannerConnection.scanFile(context, new String[]{zipFile.getAbsolutePath()}, null, null);
        return zipPath;
    }

    /**
     * Unpacks a zip into Constants.TEMP_DIR/[zip name without extension], replacing anything
     * left there from before. Only files are extracted, flattened to their file names, so an
     * archive whose files sit inside a folder unpacks the same way as a flat one; hidden entries
     * (names starting with ".") are skipped. The zip file itself is used as given.
     *
     * @return true when at least one file was extracted
     */
    public static boolean unzip(Context context, File zipFile) {
        if (zipFile == null || !zipFile.isFile()) {
            Log.e(TAG, "Zip file not found: " + (zipFile == null ? "null" : zipFile.getPath()));
            return false;
        }

        final File targetDir = getAPISpecificFile(Constants.TEMP_DIR + File.separator + getBaseName(zipFile.getName()));
        deleteFile(targetDir);
        if (!targetDir.mkdirs() && !targetDir.isDirectory()) {
            Log.e(TAG, "Could not create folder: " + targetDir.getPath());
            return false;
        }

        int extracted = 0;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Taking only the last name segment also keeps entries such as "../x" inside
                // the target folder.
                String name = lastPathSegment(entry.getName());
                if (name.isEmpty() || name.startsWith(".")) {
                    continue;
                }
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(targetDir, name)))) {
                    copyStream(in, out);
                }
                extracted++;
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Could not unzip " + zipFile.getPath(), e);
            deleteFile(targetDir);
            return false;
        }

        if (extracted == 0) {
            Log.e(TAG, "No files found in " + zipFile.getPath());
            deleteFile(targetDir);
            return false;
        }
        return true;
    }

    /**
     * The file name without its folder and without its last extension, e.g. "SALE.csv" gives
     * "SALE" and "a/b.tar.gz" gives "b.tar". A name without a dot is returned unchanged and null
     * stays null.
     */
    public static String getBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = lastPathSegment(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String lastPathSegment(String path) {
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(separator + 1);
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
