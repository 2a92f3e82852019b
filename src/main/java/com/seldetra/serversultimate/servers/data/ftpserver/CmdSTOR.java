package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>STOR &lt;SP&gt; &lt;pathname&gt;</code>: stores the data received over the data connection
 * in the given file.
 */
public class CmdSTOR extends CmdAbstractStore implements Runnable {

    protected String input;

    public CmdSTOR(SessionThread sessionThread, String input) {
        super(sessionThread, CmdSTOR.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        doStorOrAppe(getParameter(input), false);
    }
}
