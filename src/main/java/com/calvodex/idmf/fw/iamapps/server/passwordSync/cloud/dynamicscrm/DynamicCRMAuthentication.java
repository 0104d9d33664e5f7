/*
 * Checks a user's sign-in credentials by starting a PowerShell console, piping it an MSOnline
 * connect script and reading what the console wrote to stderr. authenticate builds a second
 * instance through the package-private constructor, which owns the process, a stdin writer and two
 * threads that drain stdout and stderr. execute writes to that console, and close ends the shell
 * and waits for both reader threads, so the captured stderr is complete before authenticate
 * inspects it. Any stderr text becomes a formatted error, stored in status and thrown as an
 * Office365Exception.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Exception;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.PowerShellStreamHandler;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Class DynamicCRMAuthentication.
 */
public class DynamicCRMAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    private JSONObject host = null;
    /**
     * Holds the eSTATUS error text built by authenticate. Only the public constructor creates it,
     * so the console instance made by the other constructor leaves it null.
     */
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    /**
     * Set by close; once it is true, execute refuses further commands.
     */
    boolean closed = false;
    PrintWriter writer;
    Thread errThread;
    Thread outThread;
    /** The streams of this console's PowerShell process, which the checks read after it closes. */
    PowerShellStreamHandler outStream;
    PowerShellStreamHandler errStream;

    /**
     * Instantiates a new dynamic crm authentication.
     */
    public DynamicCRMAuthentication() {
        status = new JSONObject();
    }

    /*
     * Appends the domain to the given name when it is not already a valid
     * e-mail address
     */
    public String getUserName(String mail, String domain) {
        if (!StrUtil.isValidEmailID(mail)) {
            mail = mail + "@" + domain;
        }
        return mail;
    }

    /*
     * Returns a PowerShell expression that evaluates to the given text
     */
    private static String psLiteral(String value) {
        // The value travels as Base64 of its UTF-8 bytes, whose alphabet holds only letters,
        // digits, plus, slash and equals. Quotes, dollar signs or backticks in a password
        // therefore cannot end the single-quoted string, and PowerShell decodes the value back at
        // run time. For "ab" the expression wraps 'YWI='. A null value is encoded as the text
        // "null" by String.valueOf.
        String encoded = Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
    }

    /**
     * Instantiates a new dynamic crm authentication.
     *
     * @param commandList the command list
     */
    DynamicCRMAuthentication(String[] commandList) {
        pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }
        // Auto-flush is on and execute also flushes, so each command reaches the shell's stdin at
        // once.
        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
        // Each stream is drained on its own thread so the child process does not stall on a full
        // pipe; each handler is given System.out as its second argument.
        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);
        // start gobblers
        outThread = new Thread(outStream);
        errThread = new Thread(errStream);
        outThread.start();
        errThread.start();
    }

    /**
     * Functionality to authenticate Host.
     *
     * @param details includes Host required details
     * @throws Exception
     */
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        String domainName = (String) details.get("DOMAIN_NAME");
        String email = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        email = getUserName(email, domainName);
        // "-NoExit" with "-Command -" makes the shell read commands from stdin and stay open until
        // close sends exit.
        DynamicCRMAuthentication pc = new DynamicCRMAuthentication(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
        String scriptText = 
                "import-module MSOnline\r\n" +
                "$Username = " + psLiteral(email) + "\r\n" +
                "$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n" +
                "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
                "Connect-MsolService -Credential $Livecred\r\n";

        // The whole script goes out in one write, and each CRLF-separated line runs as its own
        // command.
        pc.execute(scriptText);
        // close has to run before the stderr check, because it waits for the process and joins
        // both reader threads, so errStream.output then holds everything the shell wrote.
        pc.close();
        // Empty stderr means the connect succeeded. This is the only return, and every other path
        // throws, so the method never returns false.
        if (pc.errStream.output == null) {
            return true;
        } else if (pc.errStream.output != null) {
            // A module-load failure maps to error 00001, and any other stderr text maps to 00002.
            if (pc.errStream.output.contains("no valid module file")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00001"));
            } else if (pc.errStream.output.contains("Your password must be changed")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            } else {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            }
        } else {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
        }
        throw new  Office365Exception((String) status.get("eSTATUS"));
    }

    public void execute(String command) {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }

    /**
     * Close.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void close() throws IOException {
        // Sending "exit" ends the -NoExit shell. waitFor and the joins then make sure both reader
        // threads have finished before their streams are closed below. An interruption or any
        // other failure here is only logged.
        try {
            execute("exit");
            p.waitFor(); errThread.join(); outThread.join();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception :: ", ex);
        } finally {
            // closed is set in finally so that execute refuses commands even if waiting failed. An
            // IOException from closing a stream still reaches the caller.
            closed = true;
            writer.close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }

}
