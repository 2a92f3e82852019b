/*
 * Runs shell commands through sh, optionally wrapped in su -c, and gathers stdout and stderr,
 * merged by redirectErrorStream, into outputText. startNormal pipes the commands into the shell's
 * stdin followed by exit; startSh runs a script file that startFromScriptWithTimeout writes first.
 * With waitFor, a polling loop appends ready output and calls isFinished until the process exits
 * or timeoutMillis passes; on timeout the process is destroyed, exitCode becomes 800 and
 * outputText becomes "Process hangs". readOutput keeps an unfinished line in partialLine between
 * calls, and isFinished appends it once the process has ended.
 */
package com.seldetra.serversultimate.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

public class ShellCommand {
    DataOutputStream output;
    Process process;
    boolean rootMode = false;
    boolean running = true;
    public int exitCode;
    BufferedReader reader;
    /**
     * Characters read since the last newline; they persist across readOutput calls until a newline
     * arrives or isFinished flushes them.
     */
    StringBuilder partialLine = new StringBuilder();
    /**
     * The constructor always overwrites this value; the static starters pass 8000.
     */
    int timeoutMillis = 10000;
    /**
     * Each kept line is added with a leading "\n", so non-empty output starts with a newline.
     */
    public String outputText = "";
    public String errorMessage = "";
    String[] commands;
    String script;
    public static ShellCommand start(String[] command, boolean rootMode, boolean waitFor){
        return startWithTimeout(command, rootMode, waitFor,8000);
    }
    public static ShellCommand startWithTimeout(String[] command, boolean rootMode, boolean waitFor, int timeout) {
        try {

            ShellCommand shell = new ShellCommand("", command, "runNormalCommands", rootMode, timeout);
            shell.startNormal(waitFor);
            return shell;
        }catch (Exception e) {
            String err = "err:"+e.getMessage();
            // Returns null only if construction or startNormal throws; start failures that
            // startNormal catches itself are reported through errorMessage instead.
            return null;
        }
    }
    public static ShellCommand startFromScript(String script,String[] command, boolean rootMode, boolean waitFor){
        return startFromScriptWithTimeout(script, command, rootMode, waitFor, 8000);
    }
    public static ShellCommand startFromScriptWithTimeout(String script,String[] command, boolean rootMode, boolean waitFor, int timeout) {
        try {
            // FileWriter replaces any existing file at the script path, and each command becomes
            // one line of the script.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(script)));
            for (String s : command) {
                out.println(s);
            }
            out.flush();
            out.close();

            // Commands are null here because startSh runs the script file and never reads
            // commands.
            ShellCommand shell = new ShellCommand(script, null, "runSHCommandSU", rootMode, timeout);
            shell.startSh(waitFor);
            return shell;

        } catch (Exception e) {
            String err = "err:" + e.getMessage();
            Log.e("startFromScript", err, e);
            return null;
        }
    }
    public ShellCommand(String script, String[] command, String method, boolean rootMode, int timeout)
    {
        this.commands = command;
        this.script = script;
        this.rootMode = rootMode;
        this.timeoutMillis = timeout;
    }
    public String startSh(boolean waitFor) {
        outputText = "";
        running = true;
        try {
            // su runs its -c argument as a single command line, so the script path is joined into
            // that string.
            if (rootMode)
                process = new ProcessBuilder()
                        .command("su", "-c", "sh "+script)
                        .redirectErrorStream(true)
                        .start();
            else
                process = new ProcessBuilder()
                        .command("sh","" + script)
                        .redirectErrorStream(true)
                        .start();

            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));


        } catch (Exception e) {
            Log.e("startSH", "Failure starting:" + e.getMessage());
            errorMessage = e.getCause().getMessage();
            // Returns the failure message; a successful start returns null.
            return errorMessage;
        }
        // Without waitFor the call returns at once, and the caller polls hasOutput, readOutput and
        // isFinished itself.
        if(waitFor)
        {
            long startTime = new Date().getTime();

            long loopTime = new Date().getTime();
            // The loop spins without sleeping. With timeoutMillis 8000, it stops at the first
            // check after 8000 ms have passed.
            while (running && (loopTime - startTime) < timeoutMillis)
            {
                loopTime = new Date().getTime();
                if (hasOutput()) outputText += readOutput();
                running = !isFinished(); //<--check if process is dead
            }

            // Still running here means the timeout ran out, not that the process finished.
            if(running)
            {
                stopProcess();
                exitCode=800;
                outputText = "Process hangs";
            }
            try { Thread.sleep(100); }catch (Exception e){}

        }
        errorMessage=null;
        return null;
    }
    /**
     * close final output streams and destroy process.
     */
    public void stopProcess() {
        try{ if(output!=null)output.close(); } catch(Exception ex) { }
        try{ if(reader!=null)reader.close(); } catch(Exception ex) { }

        // process becomes null afterwards, so using this object again needs a fresh start.
        process.destroy();

        process = null;
        running=false;
    }
    /**
     * check if the process finished
     * @return true if finished else false
     */
    public boolean isFinished() {
        try {
            // exitValue throws IllegalThreadStateException while the process runs, which is
            // reported as not finished.
            exitCode = process.exitValue();
        } catch (Exception e) {
             return false;
        }
        // Remaining ready output is drained first, so partialLine holds only the true last
        // fragment.
        if(hasOutput()){
            outputText+=readOutput();
        }
        // a last line without a newline is complete once the process has ended
        String line = partialLine.toString();
        partialLine.setLength(0);
        if (!line.equals("") && !line.contains("FIX ME") && !line.contains("not implemented on Android"))
            outputText += "\n" + line;
        // Closing the reader here makes later hasOutput calls return false through the caught
        // IOException.
        stopProcess();
        return true;
    }
    public String readOutput() {
        if (reader == null)
            return null;
        String lines = "";
        try {
            // Reads only while characters are ready, so the loop never blocks on a live process.
            while(reader.ready()) {
                // readLine would wait for the rest of a part line while the process runs, so
                // chars are taken only while ready and a line only once its newline has come
                int c = reader.read();
                if (c == -1) break;
                if (c != '\n') { partialLine.append((char) c); continue; }
                // Removes the carriage return of CRLF endings; "abc\r\n" becomes "abc".
                String line = partialLine.toString().replaceAll("\r$", "");
                partialLine.setLength(0);
                // Skip lines reporting unimplemented functionality
                if(!line.contains("FIX ME") && !line.contains("not implemented on Android"))
                    lines+= "\n"+line;
            }
        } catch (Exception ignored) { return null; }
        // Returns "" when nothing was ready, or when no complete line arrived.
        return lines;
    }
    public boolean hasOutput()
    {
        try {
            return reader.ready();
        } catch (IOException ignored) { return false; }
    }
    public String startNormal(boolean waitFor) {
            outputText = "";
            running = true;
        try {
            if (rootMode)
                process = new ProcessBuilder()
                        .command("su", "-c", "sh")
                        .redirectErrorStream(true)
                        .start();
            else
                process = new ProcessBuilder()
                        .command("sh")
                        .redirectErrorStream(true)
                        .start();

            // writeBytes keeps only the low eight bits of each char, so commands should be ASCII.
            output = new DataOutputStream(process.getOutputStream());

            for(String s: commands){
                output.writeBytes("" + s + '\n');
            }
            // Sending exit makes the shell end after the last command; without it, sh would wait
            // on stdin until the timeout.
            output.writeBytes("exit\n");
            output.flush();
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
        }
        catch (Exception e) {
            Log.e("startNormal", "Failure starting:" + e.getMessage());
            // Destroys a process that started before a later step, such as writing the commands,
            // threw.
            if (process != null) stopProcess();
            errorMessage = e.getCause().getMessage();
            return errorMessage;
        }
        if(waitFor)
        {
            long startTime = new Date().getTime();
            long loopTime = new Date().getTime();
            while (running && (loopTime - startTime) < timeoutMillis)
            {
                loopTime = new Date().getTime();
                if (hasOutput()) outputText += readOutput();
                running = !isFinished(); //<--check if process is dead
            }

            if(running)
            {
                stopProcess();
                exitCode=800;
                outputText = "Process hangs";
            }
            try { Thread.sleep(100); }catch (Exception e){}

        }
        errorMessage=null;
        return null;
    }
}
