/*
 * Checked exception that stores a severity, code, message and arbitrary key object given at
 * construction and exposes them through getters. ADSSPException.getMultipleException reads the
 * message when it flattens its table.
 */
package com.calvodex.adssp.server.exception;

public class NativeException extends Exception 
{
        private String eSeverity, eCode, eMessage;
        private Object eKey;
        
        public NativeException(String errorSeverity, String errorCode,String errorMessage, Object key)
        {
                eSeverity = errorSeverity;
                eCode = errorCode;
                eMessage = errorMessage;
                eKey = key;
        }

        public String getExceptionCode()
        {
                return eCode;
        }
        
        public String getExceptionMsg()
        {
                return eMessage;
        }
        
        public String getExceptionSeverity()
        {
                return eSeverity;
        }
        
        /**
         * Returns the key's toString, so a null key makes this throw NullPointerException.
         */
        public String getExceptionKey()
        {        
                return eKey.toString();
        }
}
