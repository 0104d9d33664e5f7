/*
 * Performs Office 365 password reset, password change, account unlock and admin connection tests.
 * Each one runs MSOnline scripts in a child PowerShell process and turns the error text into
 * status message keys. Each operation creates a handler through the package-private constructor to
 * own one process, calls execute and then close, and reads the reader threads' output only after
 * close. Results are stored in the status of the handler the caller holds. Authentication is
 * delegated to a separate Office365Authentication, and getStatus derives the display key from the
 * recorded status.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;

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
 * This will handle Office365 connector user tasks.
 */
public class Office365Handler implements PasswordSynchronizer {
   /**
    * This object has its own status, so authentication failures reach the caller only through the
    * exception it throws, not through this handler's getStatus.
    */
   Office365Authentication ofauth =  new Office365Authentication();

    private static Logger logger = Logger.getLogger("IDMFLogger");

    private JSONObject host;

    /**
     * Reused across calls on one handler: keys are added or overwritten but never removed in this
     * class.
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

    /**
     * Set by resetPassword or changePassword before passwordOps and spliced into status keys. For
     * example, password_reset gives idm.nonad.pwdsync.office365.password_reset_success.
     */
    String operation;

    public Office365Handler() {
        host = null;
        status = new JSONObject( );
    }

    /**
     * Uses the same process setup as Office365Authentication: it starts PowerShell and two threads
     * that read its output and error pipes.
     */
    Office365Handler(String[] commandList) {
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

    public void execute(String command) {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has been closed.");
        }
    }

    /**
     * Joins both reader threads after the process exits, so errStream.output and outStream.output
     * are final once this returns. Errors while waiting are only logged.
     */
    public void close() throws IOException {
        try {
            this.execute("exit");
            p.waitFor(); errThread.join(); outThread.join();
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception :: ",ex);
        } finally {
            closed = true;
            writer.close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }


    /**
     * Sets the JVM HTTPS proxy from the configured proxy settings.
     *
     */
    public void setProxySettings() throws Exception {
        try {
            JSONObject proxySettings = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getProxySettings();
            // An empty settings object leaves the properties untouched. The properties are
            // JVM-wide system properties, not settings of this handler.
            if (proxySettings.length() > 0) {
                System.getProperties().put("https.proxyHost", proxySettings.getString("SERVER_NAME"));
                System.getProperties().put("https.proxyPort", proxySettings.getString("PORT"));
                System.getProperties().put("https.proxyUser", proxySettings.getString("USER_NAME"));
                System.getProperties().put("https.proxyPassword", proxySettings.getString("PASSWORD"));
            }
        } catch (Exception e) {
            // The failure is recorded but not thrown, so connectAccount still goes on to run its
            // script.
            status.put("eSTATUS", "idm.nonad.pwdsync.office365.proxy_exception");
        }
    }
    private String getUserName(String userName,String domain){
        if (!StrUtil.isValidEmailID(userName)){
            userName = userName + "@" + domain;
        }
        return userName;
    }

    private static String psLiteral(String value) {
        String encoded = Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
    }


    /**
     * To authenticate the Office365 user for Change Password scenario; returns true if authentication is successful.
     * @param  details  user name,password
     * @return true when authentication is successful
     */


    @Override
    public boolean authenticate(JSONObject details) throws Exception {
       return ofauth.authenticate(details);
    }


    /**
     * Resets or changes the password of an Office365 user; the result is stored in the status.
     * @param  details  admin credentials, end user name and new password
     */


    public void passwordOps(JSONObject details) throws Exception {
        host = details;
        try {
            String userName = (String) details.get("USER_NAME");
            String password = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            String endUserNewPassword = (String) details.get("NEW_PASSWORD");
            String hostName = (String) details.get("DOMAIN_NAME");
            // optBoolean gives false when the key is missing, so the end user name is
            // domain-qualified unless auto-linking is set to true.
            Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            String appAttribName = (String)details.get("MAPPED_APP_ATTRIBUTE");

            userName = getUserName(userName, hostName);

            if(!isAutoLinked) {
                endUserName = getUserName(endUserName, hostName);
            }

            logger.log(Level.INFO, "Mapped Attribute name for the provider is::{0} ",appAttribName);

            // A fresh handler owns this process, and its errStream is read only after close has
            // joined the reader threads.
            Office365Handler pc = new Office365Handler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
            // The script signs in as the admin and searches for the end user name. It keeps the
            // accounts whose mapped attribute equals that name exactly and sets the password
            // without forcing a change at next sign-in. Every value passes through psLiteral.
            String scriptText = "import-module MSOnline\r\n$Username = " + psLiteral(userName) + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\nConnect-MsolService -Credential $Livecred\r\n$userAppAttribute = "+psLiteral(appAttribName)+"\r\n$upn = (Get-Msoluser -SearchString "+ psLiteral(endUserName) + " | where-Object {$_.$userAppAttribute -eq "+ psLiteral(endUserName) + "}).UserPrincipalName\r\nSet-MsolUserPassword -userprincipalname $upn -NewPassword " + psLiteral(endUserNewPassword) + " -ForceChangePassword $false";
            pc.execute(scriptText);
            pc.close();
            // Success depends only on the absence of error text.
            if (pc.errStream.output == null) {
                status.put("sSTATUS", "idm.nonad.pwdsync.office365." + operation + "_success");
            } else if (pc.errStream.output != null) {
                // Masks the new password before the error text is logged; the unmasked text is
                // still used for the matching below.
                String error_msg = pc.errStream.output.replace(endUserNewPassword, "****");
                logger.log(Level.INFO, "PasswordOperation-Office 365 pc.errStream.output ::{0} ",error_msg);
                // Checks run in order and the first match wins. In the user-not-found test, &&
                // binds tighter than ||, so the third alternative needs both
                // nullSet-MsolUserPassword and InvalidData.
                if (pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.power_shell_error");
                } else if (pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains( "UserNotFound") || pc.errStream.output.contains("nullSet-MsolUserPassword") && pc.errStream.output.contains("InvalidData")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.user_not_found");
                } else if (pc.errStream.output.contains("InvalidArgument")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.multiple_accounts_matched");
                } else if (pc.errStream.output.contains("InvalidPasswordWeakException") || pc.errStream.output.contains("You must choose a strong password ")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.password_complex_mismatch");
                } else if (pc.errStream.output.contains("You cannot reset a password for a federated user")) {
                    // Federated users get an operation-specific key, for example
                    // password_change_failed_federated_user.
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365." + operation + "_failed_federated_user");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365." + operation + "_failure");
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing key in details, is stored as the operation's
            // failure key and not rethrown.
            status.put("eSTATUS", "idm.nonad.pwdsync.office365." + operation + "_failure");
            logger.log(Level.INFO, "Exception :: ", e);
        }
    }

    /**
     * Reset password of Office 365 user in reset Password scenario method will return nothing.
     * @param  details  user name,password
     */


    @Override
    public void resetPassword(JSONObject details) throws Exception {
        operation = "password_reset";
        passwordOps(details);
    }


    /**
     * Change password of Office365 user in Change Password scenario method will return nothing.
     * @param  details  user name,password
     */


    @Override
    public void changePassword(JSONObject details) throws Exception {
        operation = "password_change";
        passwordOps(details);
    }


    /**
     * Test Connection of Office365 admin account; returns true when the connection succeeds.
     * @param  details  domain name, user name, password
     * @exception Office365Exception when the connection fails.
     */
     @Override
     public boolean connectAccount(JSONObject details) throws Exception {
        setProxySettings();

        String domain = (String) details.get("DOMAIN_NAME");
        String email = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        email = getUserName(email, domain);
        // Runs only the sign-in part of the script; success means that loading the module and
        // Connect-MsolService wrote nothing to the error stream.
        Office365Handler pc = new Office365Handler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
        String scriptText = "import-module MSOnline\r\n$Username = " + psLiteral(email) + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\nConnect-MsolService -Credential $Livecred\r\n";
        pc.execute(scriptText);
        pc.close();
        if (pc.errStream.output == null ) {
             return true;
             
        } else {
           if (pc.errStream.output != null) {
            logger.log(Level.INFO, "ConnectAccount-Office 365 pc.errStream.output ::{0} ",pc.errStream.output);
                // Apart from a module problem, every error text, including the password-expiry
                // message, becomes invalid_credential. The key is then thrown as
                // Office365Exception.
                if (pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                   status.put("eSTATUS", "idm.nonad.pwdsync.office365.power_shell_error");
                } else if(pc.errStream.output.contains("Your password must be changed")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.invalid_credential");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.invalid_credential");
                }
                
            } else {
                status.put("eSTATUS","idm.nonad.pwdsync.office365.invalid_credential" );
           }
            throw new Office365Exception((String)status.get("eSTATUS"));   //No i18n
        }
    }

     /**
     * To get the status of the last operation, with the message key to display.
     * @return status
     */


    @Override
    public JSONObject getStatus() {
        try {
            // eSTATUS is used when both keys exist. The display key is the status key plus
            // _message, so user_not_found gives user_not_found_message.
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ",e);
        }
        return status;
    }

    /**
     * To unlock Office 365 user in unlockUser scenario method will return nothing.
     * @param  details  user name,password
     */


    @Override
    public void unlockUser(JSONObject details) throws Exception {
            // Created before the try so that the catch block can close it.
            Office365Handler pc = new Office365Handler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
            host = details;
        try {

            String userName = (String) details.get("USER_NAME");
            String adminPassword = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            String hostName = (String) details.get("DOMAIN_NAME");
            Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            String appAttribName = (String)details.get("MAPPED_APP_ATTRIBUTE");

            userName = getUserName(userName, hostName);

            if(!isAutoLinked) {
                endUserName = getUserName(endUserName, hostName);
            }

            logger.log(Level.INFO, "Mapped Attribute name for the provider is::{0}",appAttribName);


// The first pass lists only disabled accounts whose mapped attribute equals the end user name, so
// any standard output means such an account exists.
String scriptText = "import-module MSOnline\r\n$Username = "+psLiteral(userName)+"\r\n$Password = ConvertTo-SecureString -AsPlainText "+psLiteral(adminPassword)+" -Force\r\n$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\nConnect-MsolService -Credential $Livecred\r\n$userAppAttribute = "+psLiteral(appAttribName)+"\r\n Get-MsolUser -EnabledFilter DisabledOnly | where-object {$_.$userAppAttribute -eq "+psLiteral(endUserName)+"}";


            pc.execute(scriptText);
            pc.close();
            // No output and no error means no disabled account matched, and this is stored as the
            // error key user_ac_not_locked.
            if (pc.errStream.output == null && pc.outStream.output == null){
                status.put("eSTATUS", "idm.nonad.pwdsync.office365.user_ac_not_locked");
            } else {
                if (pc.errStream.output != null) {
                    logger.log(Level.INFO, "unlockUser-Office 365 pc.errStream.output ::{0} ",pc.errStream.output);
                    // Here InvalidData alone is enough for user_not_found, unlike in passwordOps.
                    if (pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains("UserNotFound") || pc.errStream.output.contains("InvalidData")) {
						status.put("eSTATUS", "idm.nonad.pwdsync.office365.user_not_found");
                    } else if (pc.errStream.output.contains("InvalidArgument")) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.multiple_accounts_matched");
                    } else {
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
                    }
                } else if (pc.outStream.output != null) {
                    // Clears the first handler's output before a second handler and process are
                    // started for the unlock script.
                    pc.outStream.output = null;
                    pc.errStream.output = null;
                    pc = new Office365Handler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
                    // The second pass finds the user by the mapped attribute across all accounts
                    // and clears BlockCredential on the matching UPN.
                    scriptText = "import-module MSOnline\r\n$Username = " + psLiteral(userName) + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(adminPassword) + " -Force\r\n$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\nConnect-MsolService -Credential $Livecred\r\n$userAppAttribute = " + psLiteral(appAttribName) + "\r\n$upn = (Get-MsolUser | Where-Object {$_.$userAppAttribute -eq " + psLiteral(endUserName) + "}).UserPrincipalName\r\n set-MsolUser -Userprincipalname $upn -BlockCredential $false"; 

                    pc.execute(scriptText);
                    pc.close();
                    // Only error text decides the unlock result; output from the second script is
                    // not read.
                    if (pc.errStream.output == null) {
                        status.put("sSTATUS", "idm.nonad.pwdsync.office365.user_unlocked");
                    } else {
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
                    }
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
                }

            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ",e);
           status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
            // Closes whichever handler pc refers to. If it was already closed, execute throws
            // IllegalStateException, which close catches and logs.
            pc.close();
            
        }
    }
    
    // User details are not fetched for Office365
    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        // Callers get null, not an empty object.
        return null;
    }
}
