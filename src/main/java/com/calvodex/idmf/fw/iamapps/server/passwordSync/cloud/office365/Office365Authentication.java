/*
 * Verifies an Office 365 user's credentials by starting a PowerShell process that reads commands
 * from standard input, sending it an MSOnline sign-in script, and treating any text on the
 * process's error stream as failure. authenticate creates a second instance through the
 * package-private constructor, and that instance owns the process. It calls execute and then
 * close, and reads the collected error text only after close has returned, because only then is
 * the text complete. Failures are recorded in status and thrown as Office365Exception.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This will handle Office365Authentication connector user tasks.
 */
public class Office365Authentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger("IDMFLogger");

    private JSONObject host;

    /**
     * Holds the eSTATUS text on the instance the caller holds, not on the instance that runs
     * PowerShell.
     */
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    boolean closed = false;
    PrintWriter writer;
    Thread errThread;
    Thread outThread;
    PowerShellStreamHandler outStream;
    PowerShellStreamHandler errStream;

     public static String authMode = "FormVerification";

    public Office365Authentication() {
        host = null;
        status = new JSONObject( );
    }

    /**
     * Starts the process at once and reads its output and error pipes on two threads while the
     * script runs.
     */
    Office365Authentication(String[] commandList) {
        pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }
        //PowerShell is spawned so the printwriter will not flush
        //by itself; it must be forced to do so
        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);
        outThread = new Thread(outStream);
        errThread = new Thread(errStream);
        outThread.start();
        errThread.start();
    }

    public void execute(String command)
    {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }

    /**
     * Sends exit to end the -NoExit console, then joins both reader threads so their output is
     * final. Errors while waiting are only logged, and the finally block marks the console closed
     * before closing the streams.
     */
    public void close() throws IOException {
        try {
            this.execute("exit");
            p.waitFor(); errThread.join(); outThread.join();
        }  catch (Exception ex) {
            logger.log(Level.INFO, "Exception :: ",ex);
        } finally {
            closed = true;
            writer.close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }

    }

   /**
    * For example, jdoe with domain d becomes jdoe@d, while a valid email address is returned
    * unchanged.
    */
   private String getUserName(String userName,String domain){
        if (!StrUtil.isValidEmailID(userName)){
            userName = userName + "@" + domain;
        }
        return userName;
    }

    /**
     * Embeds the value as Base64 of its UTF-8 bytes, which PowerShell decodes back, so quotes in
     * names or passwords cannot end the script string. For example, ab becomes
     * FromBase64String('YWI='), and a null value is sent as the text null.
     */
    private static String psLiteral(String value) {
        String encoded = Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
    }


     /**
     * To authenticate the Office365 user for Change Password scenario; returns true if authentication is successful.
     * @param  details  user name,password
     * @return true when authentication is successful
     * @exception Office365Exception when authentication fails.
     */


    @Override
    public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, Office365Exception {
        String domain = (String) details.get("DOMAIN_NAME");
        String email = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");

        email = getUserName(email, domain);
        String cmd ;
        // On a 32-bit JVM the Sysnative path reaches the 64-bit PowerShell instead of the
        // redirected one. When adssp.powershell is set, it overrides either path.
        cmd = PowerShellStreamHandler.ps(System.getProperty("os.arch").equalsIgnoreCase("x86") ? "C:\\Windows\\Sysnative\\WindowsPowerShell\\v1.0\\powershell.exe" : "powershell.exe");

        // -Command - reads the script from standard input, and -NoExit keeps PowerShell running
        // until close sends exit.
        Office365Authentication pc = new Office365Authentication(new String[]{cmd, "-NoExit", "-Command", "-"});

        String scriptText = "import-module MSOnline\r\n$Username = " + psLiteral(email) + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\nConnect-MsolService -Credential $Livecred\r\n";
        pc.execute(scriptText);
        pc.close();
        // Standard output is never checked; only the presence of error text decides the result.
        if (pc.errStream.output == null ) {
             return true;
             
        } else {
           if (pc.errStream.output != null) {
                // The module-load message maps to 00032, and every other error text maps to 00002.
                if (pc.errStream.output.contains("no valid module file") ) {
                   status.put("eSTATUS", ADSErrorHandler.getFormattedError("00032"));
                } else if(pc.errStream.output.contains("Your password must be changed")) {
                    status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
                } else {
                    status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
                }

            } else {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
           }
            throw new Office365Exception((String)status.get("eSTATUS"));   //No i18n
        }
    }

}
