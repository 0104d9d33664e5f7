/*
 * Produces the smartcard users report by passing each container search straight to
 * ADHandler.getSmartcardAccounts, with this listener receiving the results and adding no filtering
 * or state of its own.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class SmartcardUsersListener extends AbstractListener
{
    public SmartcardUsersListener(){}
    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
        ADHandler.getSmartcardAccounts(domainName,loginId, distinguishedName, attributeList, listener);
    }
}
