/*
 * Translates a raw native response from a non-AD password sync into a message key, choosing the
 * table by the error reason; any unrecognized reason or code is passed back unchanged.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

public class NativeErrorHandler
{

    public static String findNonADNativeError(String resp, String errorReason)
    {
        // errorReason must be non-null, and resp must be non-null whenever one of the two known
        // reasons matches, since equals is called on each.
        if(errorReason.equals("idm.native.error.adlds"))
        {
            if (resp.equals("0x8007203a"))
                return "idm.nonad.pwdsync.adlds.host_unreachable";
            else if (resp.equals("0x8007052e"))
                return "idm.nonad.pwdsync.adlds.user_password_invalid";
            else if (resp.equals("0x31"))
                return "idm.nonad.pwdsync.adlds.invalid_oldpassword";
            else if ((resp.equals("0x80005009") || (resp.equals("0x8007202f"))))
                return "idm.nonad.pwdsync.adlds.invalid_password";
            else if (resp.equals("0x80070005"))
                return "idm.nonad.pwdsync.adlds.insufficient_rights";
            else if (resp.equals("User Not Locked"))
                return "idm.nonad.pwdsync.adlds.user_not_locked";
        }
        else if(errorReason.equals("idm.native.error.openldap"))
        {
            // The OpenLDAP table expects tagged codes such as _admin, _user and _newpass on the
            // same base code, so the caller must add the tag to pick the key.
            if(resp.equals("0x51"))
                return "idm.nonad.pwdsync.openldap.host_unreachable";
            else if(resp.equals("0x31_admin") || resp.equals("0x22"))
                return "idm.nonad.pwdsync.openldap.user_password_invalid";
            else if(resp.equals("0x31_user"))
                return "idm.nonad.pwdsync.openldap.invalid_oldpassword";
            else if(resp.equals("0x31_newpass"))
                return "idm.nonad.pwdsync.openldap.invalid_password";
            else if(resp.equals("0x32"))
                return "idm.nonad.pwdsync.openldap.insufficient_rights";
        }
        return resp;
    }
}
