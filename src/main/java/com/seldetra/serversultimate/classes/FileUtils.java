/*
 * Restores app data from a zip stored as a raw resource, using helpers for recursive delete,
 * extraction and resource copying. restoreBackup copies the resource to datatemp.zip in the app's
 * data directory, and only if that succeeds deletes the target folder there, extracts the zip in
 * place, deletes the zip and, if the extraction succeeded, creates an empty marker file inside the
 * folder. Errors are swallowed at each step, and restoreBackup returns false when the copy or the
 * extraction fails.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static boolean restoreBackup(Context context, int resource, String folder, String file) {

        // getFilesDir().getParent() is the app's data directory, the parent of files/, so the
        // archive can recreate folders beside it. rootdir already ends in "/", so the next path
        // contains "//", which resolves to the same place.
        String rootdir = context.getFilesDir().getParent() + "/";
        if (!copyRawResource(context, resource, rootdir + "datatemp.zip")) {
            return false;
        }
        deleteFiles(new File(rootdir + "/" + folder + "/"));
        boolean unzipped = unzip(rootdir, "datatemp.zip");
        try {
            new File(rootdir + "datatemp.zip").delete();
        } catch (Exception e) {
        }

        try {
            // Runs after extraction. createNewFile does nothing if the file already exists.
            if (unzipped)
            new File(rootdir + folder + "/" + file).createNewFile();
        } catch (Exception e) {
        }

        return unzipped;
    }

    public static boolean deleteFiles(File dir) {
        return deleteFiles(dir, "");
    }

    /**
     * Recursively deletes the children of dir, skipping any child whose name contains exclude (an
     * empty exclude skips none), then deletes dir itself. Recursion goes through deleteFiles(File), so
     * exclude applies only at the top level. Returns true only when dir is not a directory, which
     * includes a path that does not exist. Returns false for directories and for null.
     */
    public static boolean deleteFiles(File dir, String exclude) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if ((exclude.equals("") || !children[i].contains(exclude)) && (children[i] != ".." && children[i] != ".")) {
                    deleteFiles(new File(dir, children[i]));
                }
            }
            try {
                // Deleting a directory succeeds only once it is empty, which is why the children
                // are removed first.
                dir.delete();
            } catch (Exception ex) {
            }
        } else if (dir != null && !dir.isDirectory()) {
            try {
                dir.delete();
            } catch (Exception ex) {
            }

            return true;
        }
        return false;
    }

    public static boolean unzip(String to_where, String file_zipname) {
        return unzipExcept(to_where, file_zipname, "");
    }

    /**
     * Extracts the archive at to_where + file_zipname into to_where. Paths are joined by plain
     * concatenation, so to_where must end with a separator. Any entry whose full target path
     * contains a non-empty exclude is skipped. Returns true after the last entry and false on
     * IOException.
     */
    public static boolean unzipExcept(String to_where, String file_zipname, String exclude) {
        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream out1 = null;
        try {
            fin = new FileInputStream(to_where + file_zipname);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                String filename = ze.getName();
                if (!exclude.equals("") && (to_where + filename).contains(exclude)) {
                    // excluded entries are skipped
                } else if (ze.isDirectory()) {
                    new File(to_where + filename).mkdirs();
                } else {
                    File f = new File(to_where + filename);
                    // A file entry can come before any directory entry for its folder, so missing
                    // parents are created here.
                    if (!f.getParentFile().exists())
                        f.getParentFile().mkdirs();

                    out1 = new FileOutputStream(to_where + filename);
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive. The loop therefore copies exactly one file.
                    while ((count = zin.read(buffer)) != -1) {
                        out1.write(buffer, 0, count);
                    }
                    out1.close();

                    zin.closeEntry();
                }
            }
            zin.close();
            return true;

        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            closeQuietly(out1);
            closeQuietly(zin);
            closeQuietly(fin);
        }
        return false;
    }

    /**
     * Copies a raw resource to location in 1024-byte chunks. Returns true on success, and false if
     * any Exception or Error is thrown.
     */
    public static boolean copyRawResource(Context context, int resource, String location) {

        FileOutputStream out = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(location);
            in = context.getResources().openRawResource(resource);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();

            return true;

        } catch (Exception e1) {

        } catch (Error e) {
            String s = "error 2, " + e.getMessage();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

}
