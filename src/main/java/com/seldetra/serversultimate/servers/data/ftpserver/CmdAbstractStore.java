package com.seldetra.serversultimate.servers.data.ftpserver;

import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shared part of STOR and APPE: writes (or appends) what arrives over the data connection to a
 * file inside the root, when the user may write, and has the media scanner index it if the server
 * asks for that.
 */
public abstract class CmdAbstractStore extends FtpCmd {

    public CmdAbstractStore(SessionThread sessionThread, String logName) {
        super(sessionThread, logName);
    }

    public void doStorOrAppe(String param, boolean append) {
        File file = fileOf(param);
        if (file == null || !checkWrite())
            return;
        if (file.isDirectory()) {
            sessionThread.writeString("550 Can't store to a directory\r\n");
            return;
        }
        sessionThread.writeString("150 Ready to receive " + file.getName() + "\r\n");
        if (sessionThread.openDataSocket() == null)
            return;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file, append);
            InputStream is = sessionThread.dataSocket.getInputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = is.read(buffer)) != -1)
                os.write(buffer, 0, n);
            os.close();
            sessionThread.closeDataSocket();
            sessionThread.writeString("226 Transfer complete\r\n");
            sessionThread._ClassThreadFTP.logger.logUpdate((append ? "APPE " : "STOR ") + file.getPath(), sessionThread);
            if (sessionThread._DataSaveServers._ftp_mediascan_enable)
                MediaScannerConnection.scanFile(sessionThread._ClassThreadFTP.context, new String[]{file.getPath()}, null, null);
        } catch (Exception e) {
            if (os != null)
                try { os.close(); } catch (Exception ignored) { }
            sessionThread.closeDataSocket();
            sessionThread.writeString("451 Transfer failed: " + e.getMessage() + "\r\n");
        }
    }
}
