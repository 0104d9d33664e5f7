/*
 * Runs one named method of a PasswordSynchronizer on its own thread and lets the caller wait for
 * it. The constructor loads the class named in PROVIDER_CLASS, creates it with its no-argument
 * constructor and starts the thread at once. doAction then joins and rethrows a failure as
 * RuntimeException unless the synchronizer's status carries eSTATUS.
 */
package com.calvodex.adssp.server.selfservice.nonad;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;

import java.lang.reflect.Method;

import org.json.JSONObject;

class PasswordSyncListener implements Runnable{
	
	private JSONObject details = null;
	private String methodtocall = null;
	private Class handler = null;
	private PasswordSynchronizer synchronizer = null;
	private Thread thread;
	/**
	 * Set by run when the invoked method throws, and read by doAction after the join.
	 */
	private volatile Exception failure = null;
	
	public PasswordSyncListener(JSONObject details, String methodtocall) throws Exception
	{
		this.details = details;
		this.methodtocall = methodtocall;
		this.handler = Class.forName((String)details.get("PROVIDER_CLASS"));
		this.synchronizer = (PasswordSynchronizer)this.handler.getConstructor(null).newInstance(null);
		this.thread = new Thread(this);
		this.thread.start();
		
	}
	
	public JSONObject getStatus()
	{
		return this.synchronizer.getStatus();
	}
	
	public void doAction() 
	{
		try 
		{
			this.thread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		if (this.failure != null && !getStatus().has("eSTATUS"))
		{
			throw new RuntimeException(this.failure);
		}
		
	}
	
	public Object getDetails(String key)
	{
		try 
		{
			return this.details.get(key);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void run() 
	{			
		try 
		{
			// The target must be a public method that takes a single JSONObject. Failures are printed;
			// doAction reports one that left no eSTATUS in the status.
			Method action = this.handler.getMethod(this.methodtocall, JSONObject.class);
			action.invoke(this.synchronizer, this.details);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			this.failure = e;
		}
		
	}
	
}
