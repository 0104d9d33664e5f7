/*
 * Exception carrying a user-facing message for Zoho API failures, built either from plain text or
 * from an ErrorCode. ErrorCode pairs each service error code with the service's text and an
 * application message. getErrorMessage maps a code string from an error response to that
 * application message, falling back to a default message for unknown codes.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

import com.calvodex.idmf.fw.iamapps.client.IDMAppsAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoException extends Exception {

    private static final long serialVersionUID = -3029843632991306639L;
    private static final Logger LOGGER = Logger.getLogger("IDMFLogger");
    /**
     * getMessage is overridden to return this field, because the superclass constructor receives
     * no message.
     */
    private String message;

    public ZohoException(String message) {
        this.message = message;
    }

    public ZohoException(ErrorCode errorCode) {
        this(errorCode.getIDMMessage());
    }

    @Override
    public String getMessage() {
        return this.message;
    }
    
    /**
     * Constant names must match the code attribute sent by the service, since getErrorMessage
     * looks them up with valueOf; renaming one breaks that mapping.
     */
    public enum ErrorCode {

        /**
         * The second argument is evaluated once, when the enum is initialized, so each constant's
         * application message is fixed after class load.
         */
        API100("Operation not allowed. Authorization failed", IDMAppsAPI.setIDMErrorMessage("00025")),
        API101("API not enabled", IDMAppsAPI.setIDMErrorMessage("00003")),
        API102("Error occured", IDMAppsAPI.setIDMErrorMessage("00009")),
        API104("Invalid authorization header", IDMAppsAPI.setIDMErrorMessage("00024")),
        API105("IP not allowed for API Invocation", IDMAppsAPI.setIDMErrorMessage("00023")),
        API106("APIKEY is invalid. APIKEY should be renewed", IDMAppsAPI.setIDMErrorMessage("00022")),
        API107("Unsupported API", IDMAppsAPI.setIDMErrorMessage("00021")),
        U101("User not found", IDMAppsAPI.setIDMErrorMessage("00013")),
        U102("Email address not found", IDMAppsAPI.setIDMErrorMessage("00014")),
        U103("User not enabled ", IDMAppsAPI.setIDMErrorMessage("00016")),
        O102("No such domain", IDMAppsAPI.setIDMErrorMessage("00006")),
        O103("Org Domain is not yet verified", IDMAppsAPI.setIDMErrorMessage("00020")),
        AUTH001("Invalid User Name or Password", IDMAppsAPI.setIDMErrorMessage("00002"));

        private final String idmMessage;
        private final String zohoMessage;

        /**
         * The second argument becomes idmMessage, which the ErrorCode constructor of ZohoException
         * uses as the exception message.
         */
        private ErrorCode(String zohoMessage, String adsMessage) {
            this.zohoMessage = zohoMessage;
            this.idmMessage = adsMessage;
        }

        public String getZohoMessage() {
            return this.zohoMessage;
        }

        public String getIDMMessage() {
            return this.idmMessage;
        }
    }
    
    /**
     * valueOf is case-sensitive and throws for unknown names and for null, so those cases log a
     * warning and return the default 00009 message. Example: U101 returns U101's message, while
     * u101 returns the default.
     */
    public static String getErrorMessage(String errorCode) {
      String msg = IDMAppsAPI.setIDMErrorMessage("00009");
      try {
        msg = ErrorCode.valueOf(errorCode).getIDMMessage();
      }
      catch(Exception e) {
        LOGGER.log(Level.WARNING, "Unhandled ErrorCode : {0}, Exception : {1}", new Object[] {errorCode, e.getMessage()});
        LOGGER.log(Level.FINE, null, e);
      }
      return msg;
    }
}
