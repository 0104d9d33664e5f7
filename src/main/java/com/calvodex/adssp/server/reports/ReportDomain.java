/*
 * Holds one domain's controller list and container list for a report run. setDomainDetails reads
 * the controller names from DomainHandler's configured values and wraps each in a Hashtable with a
 * "dcName" and an Integer "status" starting at 0. setDCStatus then updates these entries in place.
 * The caller owns the lists that the getters return.
 */
package com.calvodex.adssp.server.reports;

import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class ReportDomain {

	private String domainName = null;
	private Long loginId = null;
	private int status=0;
	private ArrayList containerList = null;
	private ArrayList dcList=null;
	
	public void setDomainDetails(String name,Long loginId){
		this.domainName=name;
		this.loginId=loginId;
		Properties domainDetails = null;
		try{
			domainDetails = DomainHandler.getConfiguredValues(domainName,loginId);
			ArrayList list =(ArrayList )domainDetails.get("DOMAIN_CONTROLLER_LIST");
			dcList = new ArrayList();
			// Building dcList fresh on each call drops any statuses set earlier; it stays null if
			// the configured values fail to load.
			for(int i=0;i<list.size();i++){
				String dcName = (String)list.get(i);
				Hashtable hash = new Hashtable();
				hash.put("dcName",dcName);
				hash.put("status",new Integer(0));
				dcList.add(hash);
			}
			}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches names ignoring case and updates only the first match; an unknown name changes
	 * nothing.
	 */
	public void setDCStatus(String dcName,int status){
		for(int i=0;i<dcList.size();i++){
			Hashtable hash =(Hashtable) dcList.get(i);
			String dc = (String)hash.get("dcName");
			if(dc.equalsIgnoreCase(dcName)){
				hash.put("status",new Integer(status));
				return;
			}
		}
	}
	
	public ArrayList getDCList(){
		return dcList;
	}
	
	public void addContainer(String container){
		// The list is created on first use, so getContainerList returns null until a container has
		// been added.
		if(containerList==null){
			containerList=new ArrayList();
		}
		containerList.add(container);
	}
	
	public ArrayList getContainerList(){
		return containerList;
	}
	
}
