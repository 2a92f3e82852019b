package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>FEAT</code>: the extensions this server supports.
 */
public class CmdFEAT extends FtpCmd implements Runnable {

    protected String input;

    public CmdFEAT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdFEAT.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String tls = sessionThread._ClassThreadFTP.servers._ftp_servertype;
        sessionThread.writeString("211-Features:\r\n SIZE\r\n EPSV\r\n PASV\r\n UTF8\r\n"
                + ("ftpes".equals(tls) ? " AUTH TLS\r\n" : "")
                + ("ftpes".equals(tls) || "ftps".equals(tls) ? " PBSZ\r\n PROT\r\n" : "")
                + "211 End\r\n");
    }
}
