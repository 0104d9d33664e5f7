/*
 * Carries out password sync operations on MSOnline accounts by scripting PowerShell. Each
 * operation starts a fresh console instance of this class through the package-private constructor,
 * writes one script to its stdin and closes it. It then maps the captured stderr text (and, for
 * unlock, the stdout text) to a resource key, stored under eSTATUS or sSTATUS in the shared status
 * object. resetPassword and changePassword only set operation before calling the common
 * passwordOps. connectAccount sets JVM proxy properties first and throws on failure, while
 * authenticate is handed to a separate DynamicCRMAuthentication object. getStatus reads whatever
 * keys earlier calls left in status and adds a display-message key.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Exception;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.PowerShellStreamHandler;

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
 * The Class DynamicCRMHandler.
 */
public class DynamicCRMHandler implements PasswordSynchronizer {

    /**
     * authenticate goes through this object, so its errors land in that object's status. They
     * reach the caller only through the thrown exception, never through getStatus here.
     */
    DynamicCRMAuthentication dynCRMAuth = new DynamicCRMAuthentication();
    private static Logger logger = Logger.getLogger("IDMFLogger");
    private JSONObject host = null;
    /**
     * Result keys pile up here across calls on one handler. The console instances created
     * internally leave this field null, so only an instance built with the public constructor
     * records results.
     */
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    boolean closed = false;
    PrintWriter writer;
    Thread errThread;
    Thread outThread;
    /** The streams of this console's PowerShell process, which the checks read after it closes. */
    PowerShellStreamHandler outStream;
    PowerShellStreamHandler errStream;
    /**
     * Set by resetPassword or changePassword to "password_reset" or "password_change" and spliced
     * into passwordOps' result keys, for example
     * "idm.nonad.pwdsync.dynamicsCRM.password_reset_success".
     */
    String operation;

    /**
     * Instantiates a new dynamic crm handler.
     */
    public DynamicCRMHandler() {
        status = new JSONObject();
    }

    /**
     * Starts a process for the given command and begins reading its output streams.
     * @param commandList the command list
     */
    DynamicCRMHandler(String[] commandList) {
        // A failed start is rethrown unchecked. stdout and stderr are drained on two threads, so
        // their captured text is ready once close has joined those threads.
        pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }
        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);
        // start gobblers
        outThread = new Thread(outStream);
        errThread = new Thread(errStream);
        outThread.start();
        errThread.start();
    }

    /**
     * Throws IllegalStateException once close has run. println adds the line end that lets the
     * last line of a script execute.
     */
    public void execute(String command) {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }

    public void close() throws IOException {
        try {
            // "exit" ends the -NoExit shell, and the joins guarantee that both readers are done
            // before the streams are closed in finally. Any failure while waiting is only logged.
            execute("exit");
            p.waitFor(); errThread.join(); outThread.join();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception :: ", ex);
        } finally {
            closed = true;
            writer.close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }

    /*
     * This function sets the configured proxy settings as https system
     * properties
     */
    public void setProxySettings() throws Exception {
        try {
            // An empty settings object leaves the system properties untouched. When set, these
            // JVM-wide properties apply to every later HTTPS connection in the process, not only
            // to this handler.
            JSONObject proxySettings = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getProxySettings();
            if (proxySettings.length() > 0) {
                // getString throws when a key is absent, so any properties set before the missing
                // key stay set. The exception is caught and recorded as proxy_exception, and it
                // does not stop connectAccount.
                System.getProperties().put("https.proxyHost", proxySettings.getString("SERVER_NAME"));
                System.getProperties().put("https.proxyPort", proxySettings.getString("PORT"));
                System.getProperties().put("https.proxyUser", proxySettings.getString("USER_NAME"));
                System.getProperties().put("https.proxyPassword", proxySettings.getString("PASSWORD"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.proxy_exception");
        }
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
        // Each value goes in as Base64 of its UTF-8 bytes inside a single-quoted string and is
        // decoded by PowerShell, so quotes or dollar signs in names and passwords cannot change
        // the script. For example, "ab" travels as 'YWI='.
        String encoded = Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
    }

    /**
     * Functionality to authenticate Host.
     * @param details includes Host required details
     * @throws Exception
     */
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        return dynCRMAuth.authenticate(details);
    }

    /*
	 * This type implements both password reset and change options and then does
	 * password sync operation for associated Dynamic CRM accounts
     */
    /**
     * Sets the end user's new password in the associated account.
     * @param details includes Host required details
     * @throws Exception
     */
    public void passwordOps(JSONObject details) throws Exception {
        host = details;
        try {
            // A missing key makes get throw. The catch below turns that into the operation's
            // _failure key rather than letting it propagate.
            String userName = (String) details.get("USER_NAME");
            String password = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            String endUserNewPassword = (String) details.get("NEW_PASSWORD");
            String hostName = (String) details.get("DOMAIN_NAME");
            // optBoolean gives false for an absent key, and in that case the end user's name gets
            // the domain appended. With auto-linking on, the name is used as is to match the
            // mapped attribute.
            Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            String appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
            userName = getUserName(userName, hostName);
            if (!isAutoLinked) {
                endUserName = getUserName(endUserName, hostName);
            }
            logger.log(Level.INFO, "Mapped Attribute name for the provider is::{0}", appAttribName);
            DynamicCRMHandler pc = new DynamicCRMHandler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
            // The script connects as the admin and finds users whose mapped attribute equals the
            // end user's value. It then takes their UserPrincipalName and sets the new password
            // without forcing a change at next sign-in. The last line has no CRLF; execute's
            // println ends it.
            String scriptText = 
                    "import-module MSOnline\r\n" +
                    "$Username = " + psLiteral(userName) + "\r\n" +
                    "$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n" +
                    "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
                    "Connect-MsolService -Credential $Livecred\r\n" +
                    "$userAppAttribute = " + psLiteral(appAttribName) + "\r\n" +
                    "$upn = (Get-Msoluser -SearchString " + psLiteral(endUserName) + " | where-Object {$_.$userAppAttribute -eq " + psLiteral(endUserName) + "}).UserPrincipalName\r\n" +
                    "Set-MsolUserPassword -userprincipalname $upn -NewPassword " + psLiteral(endUserNewPassword) + " -ForceChangePassword $false";

            pc.execute(scriptText);
            pc.close();

            // stderr is read only after close has joined the readers, and no stderr at all counts
            // as success.
            if (pc.errStream.output == null) {
                status.put("sSTATUS", "idm.nonad.pwdsync.dynamicsCRM." + operation + "_success");
            } else if (pc.errStream.output != null) {
                // These checks run in this order and the first match wins. For example, stderr
                // containing both "UserNotFound" and "InvalidArgument" is reported as
                // user_not_found. Text that matches none of them gives the operation's _failure
                // key.
                if (pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.power_shell_error");
                } else if (pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains("UserNotFound") || (pc.errStream.output.contains("nullSet-MsolUserPassword") && pc.errStream.output.contains("InvalidData"))) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.user_not_found");
                } else if (pc.errStream.output.contains("InvalidArgument")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.multiple_accounts_matched");
                } else if (pc.errStream.output.contains("InvalidPasswordWeakException") || pc.errStream.output.contains("You must choose a strong password ")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.password_complex_mismatch");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM." + operation + "_failure");
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed console start or an IOException from close, is
            // recorded as a failure and logged, so the method does not throw for these.
            status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM." + operation + "_failure");
            logger.log(Level.INFO, "Exception :: ", e);
        }
    }

    /**
     * Calls the password reset Function.
     * @param details includes Host required details
     * @throws Exception
     */
    @Override
    public void resetPassword(JSONObject details) throws Exception {
        operation = "password_reset";
        passwordOps(details);
    }

    /**
     * Calls the password change Function.
     * @param details includes Host required details
     * @throws Exception
     */
    @Override
    public void changePassword(JSONObject details) throws Exception {
        operation = "password_change";
        passwordOps(details);
    }

    /*
	 * This type handles "Connect Dynamic CRM Account" request
     */
    /** 
     * Functionality to Connect to Dynamic CRMs.
     * @param details includes Host required details
     * @throws Exception
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        // A proxy failure is recorded in status but does not stop the connect attempt.
        setProxySettings();
        // The domain comes from HOST_NAME here, whereas passwordOps reads DOMAIN_NAME.
        String domain = (String) details.get("HOST_NAME");
        String email = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        email = getUserName(email, domain);

        DynamicCRMHandler pc = new DynamicCRMHandler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
        String scriptText =
                "import-module MSOnline\r\n" +
                "$Username = " + psLiteral(email) + "\r\n" +
                "$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n" +
                "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
                "Connect-MsolService -Credential $Livecred\r\n";

        pc.execute(scriptText);
        pc.close();
        // Returns true only when stderr is empty. Every other path stores an eSTATUS key and
        // throws an Office365Exception carrying that key, so false is never returned.
        if (pc.errStream.output == null) {
            return true;
        } else if (pc.errStream.output != null) {
            // Module errors map to power_shell_error. All other stderr text, including the
            // password-change message, maps to invalid_credential.
            if (pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.power_shell_error");
            } else if (pc.errStream.output.contains("Your password must be changed")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.invalid_credential");
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.invalid_credential");
            }
        } else {
            status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.invalid_credential");
        }
        throw new Office365Exception((String) status.get("eSTATUS"));
    }

    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        // Always returns null, and no lookup is made.
        return null;
    }

    @Override
    public JSONObject getStatus() {
        // eSTATUS wins when both keys are present. For example, eSTATUS
        // "idm.nonad.pwdsync.dynamicsCRM.user_not_found" gives a DISPLAY_MESSAGE of
        // "idm.nonad.pwdsync.dynamicsCRM.user_not_found_message". The returned object is the live
        // status field, so a caller's changes show up in later calls.
        try {
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return status;
    }

    @Override
    public void unlockUser(JSONObject details) throws Exception {
        // The console is started only after every key in details has been read.
        host = details;
        // A missing key throws inside the try and ends as unlock_failure.
        try {
            String userName = (String) details.get("USER_NAME");
            String adminPassword = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            String hostName = (String) details.get("HOST_NAME");
            Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            String appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
            userName = getUserName(userName, hostName);
            if (!isAutoLinked) {
                endUserName = getUserName(endUserName, hostName);
            }
            DynamicCRMHandler pc = new DynamicCRMHandler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});

            // The first script only lists disabled accounts whose mapped attribute equals the end
            // user's value. Any listing on stdout is what marks the account as locked.
            String scriptText =
                    "import-module MSOnline\r\n" +
                    "$Username = " + psLiteral(userName) + "\r\n" +
                    "$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(adminPassword) + " -Force\r\n" +
                    "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
                    "Connect-MsolService -Credential $Livecred\r\n" +
                    "$userAppAttribute = " + psLiteral(appAttribName) + "\r\n" +
                    " Get-MsolUser -EnabledFilter DisabledOnly | where-object {$_.$userAppAttribute -eq " + psLiteral(endUserName) + "}";

            pc.execute(scriptText);
            pc.close();
            // A clean stderr with no disabled account listed is reported as "not locked" rather than as success.
            if (pc.errStream.output == null && pc.outStream.output == null) {
                status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.user_ac_not_locked");
            } else if (pc.errStream.output != null) {
                if (pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains("UserNotFound") || pc.errStream.output.contains("InvalidData")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.user_not_found");
                } else if (pc.errStream.output.contains("InvalidArgument")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.multiple_accounts_matched");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
                }
            } else {
                // Reached with empty stderr and a non-empty listing. A second console is started
                // because the first one has already been closed.
                if (pc.outStream.output != null) {
                    pc.outStream.output = null;
                    pc.errStream.output = null;
                    pc = new DynamicCRMHandler(new String[]{PowerShellStreamHandler.ps("powershell.exe"), "-NoExit", "-Command", "-"});
                    // This script passes the end user's name straight to -UserPrincipalName
                    // instead of matching the mapped attribute. It clears BlockCredential to
                    // re-enable sign-in.
                    scriptText =
                            "import-module MSOnline\r\n" +
                            "$Username = " + psLiteral(userName) + "\r\n" +
                            "$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(adminPassword) + " -Force\r\n" +
                            "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
                            "Connect-MsolService -Credential $Livecred\r\n" +
                            " set-MsolUser -Userprincipalname " + psLiteral(endUserName) + " -BlockCredential $false";

                    pc.execute(scriptText);
                    pc.close();
                    // Success is judged only by an empty stderr from this second console.
                    if (pc.errStream.output == null) {
                        status.put("sSTATUS", "idm.nonad.pwdsync.dynamicsCRM.user_unlocked");
                    } else {
                        status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
                    }
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
                }
            }
        } catch (Exception e) {
            // Exceptions from either console end as unlock_failure and are not rethrown.
            logger.log(Level.INFO, "Exception :: ", e);
            status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
        }
    }
}
