package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>APPE &lt;SP&gt; &lt;pathname&gt; &lt;CRLF&gt;</code><br>
 *
 * Stores the data received over the data connection, appending
 * it to the given file.
 */
public class CmdAPPE extends CmdAbstractStore implements Runnable {
	
	protected String input;
	
    // ----- constructor -----
    public CmdAPPE(SessionThread sessionThread, String input) {
        super(sessionThread, CmdAPPE.class.toString());
        this.input = input;
    }

    /**
     * Execute command.
     */
    @Override
    public void run() {

        String param = FtpCmd.getParameter(input);
        doStorOrAppe(param, true);
    }
}
