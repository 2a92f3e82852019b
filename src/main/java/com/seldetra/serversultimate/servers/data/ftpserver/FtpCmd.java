package com.seldetra.serversultimate.servers.data.ftpserver;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the FTP commands: each command class runs one line of the control connection of its
 * SessionThread. dispatchCommand picks the class by the command word, refuses commands that need
 * a login before one, and maps client paths into the session's root.
 */
public abstract class FtpCmd implements Runnable {

    protected SessionThread sessionThread;
    protected MyLog myLog;

    private static final Map<String, Class<? extends FtpCmd>> COMMANDS = new HashMap<String, Class<? extends FtpCmd>>();
    // commands allowed before login
    private static final String[] NO_LOGIN = {"USER", "PASS", "QUIT", "SYST", "FEAT", "NOOP", "AUTH", "PBSZ", "PROT", "OPTS"};

    static {
        Object[][] table = {
                {"USER", CmdUSER.class}, {"PASS", CmdPASS.class}, {"PWD", CmdPWD.class}, {"XPWD", CmdPWD.class},
                {"CWD", CmdCWD.class}, {"XCWD", CmdCWD.class}, {"CDUP", CmdCDUP.class}, {"XCUP", CmdCDUP.class},
                {"LIST", CmdLIST.class}, {"NLST", CmdNLST.class}, {"RETR", CmdRETR.class}, {"STOR", CmdSTOR.class},
                {"APPE", CmdAPPE.class}, {"DELE", CmdDELE.class}, {"MKD", CmdMKD.class}, {"XMKD", CmdMKD.class},
                {"RMD", CmdRMD.class}, {"XRMD", CmdRMD.class}, {"RNFR", CmdRNFR.class}, {"RNTO", CmdRNTO.class},
                {"SIZE", CmdSIZE.class}, {"TYPE", CmdTYPE.class}, {"PASV", CmdPASV.class}, {"EPSV", CmdEPSV.class},
                {"PORT", CmdPORT.class}, {"SYST", CmdSYST.class}, {"FEAT", CmdFEAT.class}, {"NOOP", CmdNOOP.class},
                {"QUIT", CmdQUIT.class}, {"AUTH", CmdAUTH.class}, {"PBSZ", CmdPROT.class}, {"PROT", CmdPROT.class},
                {"OPTS", CmdNOOP.class}, {"SITE", CmdCUSTOM.class}, {"CUSTOM", CmdCUSTOM.class}};
        for (Object[] row : table)
            COMMANDS.put((String) row[0], (Class<? extends FtpCmd>) row[1]);
    }

    public FtpCmd(SessionThread sessionThread, String logName) {
        this.sessionThread = sessionThread;
        this.myLog = new MyLog(logName);
    }

    /**
     * Runs the command of one control line on the session thread.
     */
    public static void dispatchCommand(SessionThread session, String input) {
        String[] strings = input.split(" ");
        String verb = strings[0].trim().toUpperCase();
        Class<? extends FtpCmd> cmdClass = COMMANDS.get(verb);
        if (cmdClass == null) {
            session.writeString("502 Command not recognized\r\n");
            return;
        }
        if (!session.isAuthenticated() && !java.util.Arrays.asList(NO_LOGIN).contains(verb)) {
            session.writeString("530 Login first with USER and PASS\r\n");
            return;
        }
        try {
            cmdClass.getConstructor(SessionThread.class, String.class).newInstance(session, input).run();
        } catch (Exception e) {
            session.writeString("451 Internal error\r\n");
            session._ClassThreadFTP.logger.logError("Command " + verb + " failed: " + e, session);
        }
    }

    /**
     * The text after the command word, or "" when there is none.
     */
    public static String getParameter(String input) {
        if (input == null)
            return "";
        int space = input.indexOf(' ');
        if (space == -1)
            return "";
        return input.substring(space + 1).trim();
    }

    /**
     * The file a client path names: absolute paths start at the session root, others at the
     * working directory. The result is normalised, so ".." cannot climb above the root.
     */
    public File inputPathToChrootedFile(String param) {
        try {
            String base = param.startsWith("/") ? sessionThread.chrootDir.getPath() : sessionThread.workingDir.getPath();
            return new File(base, param).getCanonicalFile();
        } catch (Exception e) {
            return sessionThread.chrootDir;
        }
    }

    /**
     * True when the file lies outside the session root.
     */
    public boolean violatesChroot(File file) {
        try {
            String root = sessionThread.chrootDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return !(path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The file the parameter names, or null after a 550 reply when it lies outside the root.
     */
    protected File fileOf(String param) {
        File file = inputPathToChrootedFile(param);
        if (!violatesChroot(file))
            return file;
        sessionThread.writeString("550 Invalid name or chroot violation\r\n");
        sessionThread._ClassThreadFTP.logger.logError("Path outside the root refused: " + param, sessionThread);
        return null;
    }

    /**
     * False, after the 550 reply, when the logged-in user may not write.
     */
    protected boolean checkWrite() {
        if (sessionThread.canWrite())
            return true;
        sessionThread.writeString("550 Permission denied\r\n");
        return false;
    }

    public static class MyLog {
        String tag;

        public MyLog(String tag) {
            this.tag = tag;
        }

        public void l(int level, String message) {
            Log.println(level, tag, message);
        }
    }
}
