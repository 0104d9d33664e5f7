/*
 * Reports service accounts on chosen computers: the search starts at the domain's default naming
 * context, and addRow keeps only rows whose distinguished name ends with one of the user's
 * selected containers. compList and selectedOuList are filled by getContainerList for interactive
 * runs or by executeTask for scheduled ones, and doAction searches only when at least one computer
 * was chosen.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceAccountsListener extends AbstractListener
{
    private ArrayList selectedOuList = null;

	private ArrayList compList = new ArrayList();
    public ServiceAccountsListener()
    {
    }

    /**
     * Adds the row only if its distinguished name lies under one of the selected OUs.
    */
    @Override
    public void addRow(Properties prop)
    {
        try
        {
            // With no selected containers nothing is added.
            if(selectedOuList!=null)
            {
                for(int i=0;i<selectedOuList.size();i++)
                {
                    String dn = (String)selectedOuList.get(i);
                    String userDN = getPropValue(prop,"distinguishedName");
                    if(userDN == null)
                    {
                        return;
                    }
                    // Plain suffix match on the raw strings; a row lying under several selected
                    // containers is passed to super.addRow once per match.
                    if(userDN.endsWith(dn))
                    {
                        super.addRow(prop);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable();
    	tableProps.put("baseTableName",baseTableName);
        tableProps.put("resultTableName",resultTableName);
        tableProps.put("generationId",generationId);
        // This report always merges results with addOrUpdate.
        tableProps.put("resultHandling","addOrUpdate");
        return tableProps;
    }

    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
        // With no computer selected no search is made and the report stays empty.
        if(compList!=null && !compList.isEmpty()){
            ADHandler.getServiceAccounts(domainName, loginId, distinguishedName, attributeList,compList,listener);
        }
    }

    @Override
    public ArrayList getContainerList(HttpServletRequest request,JSONObject requestObj)
    {
        try{
            domainName = requestObj.getString("DOMAIN_NAME");
            String selectedComputers = request.getParameter("SELECTED_COMPUTERS_LIST");
            // When the parameter is not the empty string compList is replaced; the decoded JSON
            // object's values, not its keys, become computer names only when OBJECT_TYPE is
            // computer.
            if (!"".equals(selectedComputers)) {
                compList = new ArrayList();
                JSONObject compObj = new JSONObject(URLDecoder.decode(selectedComputers,"UTF-8"));
                String objType = requestObj.optString("OBJECT_TYPE");
                if("computer".equals(objType)){
                    Iterator objIterator = compObj.keys();
                    while (objIterator.hasNext()){
                        String computerName = compObj.getString((String)objIterator.next());
                        compList.add(computerName);
                    }
                }
            }
           // The user's containers are kept only for filtering in addRow; the search base returned
           // below is the domain root.
           selectedOuList = super.getContainerList(request,requestObj); 
        }catch (Exception e){
            e.printStackTrace();
        }
        return getRootDN(domainName);
    }

    /**
     * Returns a one-element list holding the domain's default naming context, or an empty list
     * when the domain name or that value is null.
     */
    public ArrayList getRootDN(String domainName){
        ArrayList list = new ArrayList();
        if(domainName!=null){
            String dn = DomainUtil.getDomainData(domainName, "DEFAULT_NAMING_CONTEXT");
            if(dn!=null){
                list.add(dn);
            }
        }
        return list;
    }

    @Override
    public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs) {
        try{
            JSONArray computerArr = inputs.optJSONArray("COMPUTER_LIST");
            // Entries are appended to the existing compList, which is not cleared between runs.
            for(int i=0;i<computerArr.length();i++){
                compList.add(computerArr.get(i));
            }
            if(compList.size() >0 ){
                String domainName = dnDomainNameMap.getString((String) containerList.get(0));
                // The scheduled containers become the addRow filter, and the base class runs with
                // the single root DN mapped to the domain of the first container.
                this.selectedOuList = containerList;
                JSONObject rootDNDomainNameMap = new JSONObject();
                ArrayList rootDN = getRootDN(domainName);
                rootDNDomainNameMap.put((String)rootDN.get(0),domainName);
                super.executeTask(rootDN, rootDNDomainNameMap, inputs);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    
    
}
