package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>NLST [&lt;SP&gt; &lt;pathname&gt;]</code>: the names in a directory over the data connection.
 */
public class CmdNLST extends FtpCmd implements Runnable {

    protected String input;

    public CmdNLST(SessionThread sessionThread, String input) {
        super(sessionThread, CmdNLST.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        new CmdLIST(sessionThread, input).list(false);
    }
}
