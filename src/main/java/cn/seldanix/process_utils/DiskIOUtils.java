package cn.seldanix.process_utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * File and folder helpers.
 */
public class DiskIOUtils {
    private static final String TAG = "DiskIOUtils";

    /** Folders under which TV boxes mount USB drives. */
    private static final String[] USB_MOUNT_ROOTS = {
            "/mnt/usb", "/mnt/usbhost", "/mnt/usbhost1", "/mnt/udisk", "/mnt/sda", "/storage/usb"
    };

    /** The first writable mounted USB folder, or null when none is plugged in. */
    public static String getExternalUSBFolder() {
        for (String root : USB_MOUNT_ROOTS) {
            File root_dir = new File(root);
            if (!root_dir.isDirectory()) {
                continue;
            }
            // A root holds either the drive itself or one folder per partition.
            File[] children = root_dir.listFiles();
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
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
    }

    /**
     * Applies mode (e.g. 0777) with java.io.File, which knows only "owner" and "everybody": a group
     * or other bit gives the permission to everybody, an owner bit alone to the owner only.
     */
    public static void chmod(File file, int mode) {
        // read
        file.setReadable(false, false);
        if ((mode & 0044) != 0) {
            file.setReadable(true, false);
        } else if ((mode & 0400) != 0) {
            file.setReadable(true, true);
        }
        // write
        file.setWritable(false, false);
        if ((mode & 0022) != 0) {
            file.setWritable(true, false);
        } else if ((mode & 0200) != 0) {
            file.setWritable(true, true);
        }
        // execute
        file.setExecutable(false, false);
        if ((mode & 0011) != 0) {
            file.setExecutable(true, false);
        } else if ((mode & 0100) != 0) {
            file.setExecutable(true, true);
        }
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
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
