package cn.seldanix.process_utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * File and folder helpers.
 */
public class DiskIOUtils {
    /** Folders under which TV boxes mount USB drives. */
    private static final String[] USB_MOUNT_ROOTS = {
            "/mnt/usb", "/mnt/usbhost", "/mnt/usbhost1", "/mnt/udisk", "/mnt/sda", "/storage/usb"
    };

    /** The first writable mounted USB folder, or null when none is plugged in. */
    public static String getExternalUSBFolder() {
        // Roots are tried in array order, and the first writable match wins.
        for (String root : USB_MOUNT_ROOTS) {
            File root_dir = new File(root);
            if (!root_dir.isDirectory()) {
                continue;
            }
            // A root holds either the drive itself or one folder per partition.
            File[] children = root_dir.listFiles();
            // A writable partition folder is preferred. The root itself counts only when none of
            // its children is a writable folder.
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && child.canWrite()) {
                        return child.getAbsolutePath();
                    }
                }
            }
            if (root_dir.canWrite()) {
                return root_dir.getAbsolutePath();
            }
        }
        return null;
    }

    /** The external storage folder when it is mounted, or null. */
    public static String getSdcardFolder() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static boolean isWriteable(String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    /** Creates the folder and its parents; an existing folder is fine. */
    public static void createDir(String path) throws IOException {
        File dir = new File(path);
        // mkdirs() returns false for a folder that already exists, hence the isDirectory test
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
    }

    /** Gives the owner the mode's owner bits, and everybody else its "others" bits. */
    public static void chmod(File file, int mode) {
        // The everybody calls run first and also set the owner's bit; the owner-only calls then
        // override it for the owner. Group bits (0070) are never read. For example, 0750 gives the
        // owner rwx and nobody else anything.
        file.setReadable((mode & 0004) != 0, false);
        file.setWritable((mode & 0002) != 0, false);
        file.setExecutable((mode & 0001) != 0, false);
        file.setReadable((mode & 0400) != 0, true);
        file.setWritable((mode & 0200) != 0, true);
        file.setExecutable((mode & 0100) != 0, true);
    }

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    public static boolean deleteFileOrDir(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    private static boolean delete(File file) {
        // Children go first because delete() fails on a folder that is not empty. A child that
        // cannot be deleted makes the final delete fail, so the false result still shows it.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // A file that is already gone counts as deleted, so a missing path gives true.
        return file.delete() || !file.exists();
    }
}
