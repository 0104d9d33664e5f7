package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class ChangePasswordHandler
{
    /**
     * Changes the password of the currently authenticated user. Service, login and domain come
     * from that user's credential, and exceptions reach the caller.
     */
    public static void changePassword(String oldPass, String newPass) throws Exception
    {
        Credential credential = AuthUtil.getUserCredential();
        String serviceName = credential.getServiceName();
        String loginName = credential.getLoginName();
        String domainName = credential.getDomainName();

        AuthUtil.changePassword(loginName, serviceName, oldPass, newPass, domainName);
    }
}
