package com.seldetra.serversultimate.servers.data.ftpserver;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.threads.FtpServerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

/**
 * One FTP control connection: sends the banner, reads command lines and hands each to
 * FtpCmd.dispatchCommand until QUIT or the connection ends. It holds the login, the root and
 * working directory, the transfer mode and the data connection set up by PASV/EPSV/PORT, and can
 * switch the control connection to TLS (AUTH TLS) and the data connections too (PROT P).
 */
public class SessionThread extends Thread {

    public enum Source {LOCAL}

    public File chrootDir;
    public File workingDir;
    public DataSaveServers _DataSaveServers;
    public DataSaveServersUsers _DataSaveServersUsers;
    public String username;
    public FtpServerThread _ClassThreadFTP;

    Socket cmdSocket;
    NormalDataSocketFactory dataSocketFactory;
    Socket dataSocket;
    BufferedReader in;
    OutputStream out;
    String encoding = "UTF-8";
    String uniqueId = UUID.randomUUID().toString().substring(0, 8);
    boolean authenticated = false;
    boolean binaryMode = false;
    boolean dataTls = false;
    boolean writeAllowed = false;
    int authFails = 0;
    File renameFrom = null;
    Source source;

    public SessionThread(Socket socket, NormalDataSocketFactory dataSocketFactory, Source source) {
        this.cmdSocket = socket;
        this.dataSocketFactory = dataSocketFactory;
        this.source = source;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void run() {
        try {
            if (_DataSaveServers._ftp_socket_timeout > 0)
                cmdSocket.setSoTimeout(_DataSaveServers._ftp_socket_timeout);
            bindStreams();
            String banner = _DataSaveServers._ftp_welcomebanner;
            writeString("220 " + (banner.equals("") ? "FTP server ready" : banner.replace("\n", " ")) + "\r\n");
            _ClassThreadFTP.logger.logUpdate("New FTP session...", this);
            String line;
            while (cmdSocket != null && (line = in.readLine()) != null) {
                if (line.trim().equals(""))
                    continue;
                FtpCmd.dispatchCommand(this, line);
            }
        } catch (Exception e) {
            if (cmdSocket != null)
                _ClassThreadFTP.logger.logUpdate("FTP session ended: " + e.getMessage(), this);
        }
        closeDataSocket();
        closeSocket();
    }

    void bindStreams() throws IOException {
        in = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream(), encoding));
        out = cmdSocket.getOutputStream();
    }

    public void writeString(String str) {
        try {
            out.write(str.getBytes(encoding));
            out.flush();
        } catch (Exception e) {
            closeSocket();
        }
    }

    /**
     * Switches the control connection to TLS (after the 234 reply of AUTH TLS).
     */
    public void openSocketTemp() throws Exception {
        cmdSocket = tls(cmdSocket);
        bindStreams();
    }

    /** The connection switched to TLS, as its server side, with the server's certificate. */
    SSLSocket tls(Socket plain) throws Exception {
        SSLSocket ssl = (SSLSocket) _ClassThreadFTP.socketHelper.createSslContext().getSocketFactory()
                .createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        ssl.setUseClientMode(false);
        ssl.startHandshake();
        return ssl;
    }

    public boolean isTls() {
        return cmdSocket instanceof SSLSocket;
    }

    /**
     * True while an FTPES server that refuses unencrypted logins still has a plain connection.
     */
    public boolean requiresTls() {
        return "ftpes".equals(_DataSaveServers._ftp_servertype) && !_DataSaveServers._ftp_ftpes_allowunencryptedconn && !isTls();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean canWrite() {
        return writeAllowed;
    }

    /**
     * Logs the session in with the user's root and write permission (the server's defaults for
     * an open server, user null).
     */
    public void authenticate(DataSaveServersUsers user) {
        _DataSaveServersUsers = user;
        String root = user == null ? _DataSaveServers.general_docroot : user.general_docroot;
        boolean stay = user == null ? _DataSaveServers.general_forcestayindocroot : user.general_forcestayindocroot;
        writeAllowed = user == null ? _DataSaveServers.general_allowwrite : user.general_allowwrite;
        workingDir = new File(root.equals("") ? "/" : root);
        try {
            workingDir = workingDir.getCanonicalFile();
        } catch (IOException e) {
        }
        chrootDir = stay ? workingDir : new File("/");
        authenticated = true;
    }

    /**
     * The data connection for one transfer, in TLS after PROT P; null after a 425 reply.
     */
    public Socket openDataSocket() {
        try {
            dataSocket = dataSocketFactory.onTransfer();
            if (dataSocket != null && dataTls)
                dataSocket = tls(dataSocket);
        } catch (Exception e) {
            _ClassThreadFTP.logger.logError("Data connection failed: " + e.getMessage(), this);
            closeDataSocket();
        }
        if (dataSocket == null)
            writeString("425 Can't open data connection\r\n");
        return dataSocket;
    }

    /**
     * Copies the stream to the data connection; false when the transfer failed.
     */
    public boolean sendViaDataSocket(InputStream is) {
        try {
            OutputStream os = dataSocket.getOutputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = is.read(buffer)) != -1)
                os.write(buffer, 0, n);
            os.flush();
            return true;
        } catch (Exception e) {
            _ClassThreadFTP.logger.logError("Data transfer failed: " + e.getMessage(), this);
            return false;
        } finally {
            closeDataSocket();
        }
    }

    public void closeDataSocket() {
        try {
            if (dataSocket != null)
                dataSocket.close();
        } catch (Exception e) {
        }
        dataSocket = null;
        dataSocketFactory.clearState();
    }

    public void closeSocket() {
        try {
            if (cmdSocket != null)
                cmdSocket.close();
        } catch (Exception e) {
        }
        cmdSocket = null;
    }

    public Socket getSocket() {
        return cmdSocket;
    }

    public String getIPSession() {
        Socket s = cmdSocket;
        return s == null ? "" : s.getInetAddress().getHostAddress();
    }

    public String getUniqueIDSession() {
        return uniqueId;
    }
}
