/*
 * The device's root: whether it has one (an su binary in the usual places or on the PATH), quoting of paths for
 * its shell, and running commands in the shell (as root or not) through ShellCommand.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;

import java.io.File;

public class RootUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sbin/su", "/vendor/bin/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/bin/failsafe/su"};

    /** Whether an su binary is in one of the usual places or on the PATH. */
    public static boolean isDeviceRooted(Context context) {
        for (String path : SU_PATHS)
            if (new File(path).exists())
                return true;
        String path = System.getenv("PATH");
        if (path != null)
            for (String dir : path.split(":"))
                if (!dir.equals("") && new File(dir, "su").exists())
                    return true;
        return false;
    }

    /** A path quoted for the shell (the same rules as FileUtils.escapeFilePath). */
    public static String escapeShellPath(String path) {
        return FileUtils.escapeFilePath(path);
    }

    /**
     * Runs the lines of commands in sh (through su when asRoot) and returns the output, or
     * "err_" and the reason when the shell could not be started.
     */
    public static String runShellCommands(boolean asRoot, String commands) {
        ShellCommand shell = null;
        try {
            shell = ShellCommand.start(commands.split("\n"), asRoot, true);
        } catch (Exception e) {
        }
        if (shell == null)
            return "err_could not start the shell";
        if (shell.errorMessage != null)
            return "err_" + shell.errorMessage;
        return shell.outputText.trim();
    }
}
