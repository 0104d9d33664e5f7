/*
 * Batches directory objects on a background thread and writes them to the database in groups.
 * addToQueue groups entries per object class and wakes the worker once 500 are pending; otherwise
 * the worker wakes every 500 ms. On each pass the worker swaps out the pending map, calls
 * DBUtil.addOrUpdate for each class and records the GUIDs as report results. setTableProps must be
 * called before entries are processed, and checkForNextUpdate lets a producer wait while the
 * backlog is full.
 */
package com.calvodex.adssp.server.directorysearch;

import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.reports.ReportHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectorySearchQueue extends Thread
{
	public static Logger reportLogger = Logger.getLogger(DirectorySearchQueue.class.getName());
	/**
	 * Set false by each add and true only after a worker pass finds nothing queued; volatile
	 * because producers poll it from other threads.
	 */
	private volatile boolean isCompleted = false;
	private boolean shutDown = false;
	private Hashtable objects = null;
	private Object queueLock = new Object();
	private int totalCount = 0;
	
	private Hashtable tableProps = null;
	
	/**
	 * Key column passed to DBUtil.addOrUpdate; protected so a subclass can change it.
	 */
	protected String tableKey = "OBJECT_GUID";
	
	public DirectorySearchQueue()
	{
		objects = new Hashtable();
		
		reportLogger.log(Level.INFO,"Initialiazing SearchProfile Queue");
		
		this.start();
	}
	
	public void run()
	{
		try
		{
			while(!shutDown)
			{
				checkAndProcess();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void checkAndProcess()
	{
		waitForUpdate(500);
		process();
		
		synchronized(queueLock)
		{
			// Stays false if a producer queued more entries while process was writing, e.g. 3
			// added during the write leave totalCount at 3 until the next pass.
			if(totalCount == 0)
				isCompleted = true;
		}
	}
	
	public synchronized void waitForUpdate(long t)
	{
		try
		{
			// Waits on this object's monitor, the same one addToQueue holds when it calls
			// notifyAll, so a full batch cuts the 500 ms wait short.
			super.wait(t);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void process()
	{
		try
		{
			int count = 0;
			Hashtable objs = null;
			
			synchronized(queueLock)
			{
				if(totalCount == 0)
					return;
				
				count = totalCount;
				
				// The map is swapped while locked and written after the lock is released, so
				// producers can keep adding during the database work.
				totalCount = 0;
				objs = objects;
				objects = new Hashtable();
			}
			
			String domainName = (String)tableProps.get("domainName");
			Long generationId = (Long)tableProps.get("generationId");
			
			Enumeration e = objs.keys();
			
			while(e.hasMoreElements())
			{
				DirectorySearchDBObject dbObject = (DirectorySearchDBObject)objs.get(e.nextElement());
				
				ArrayList guidList = dbObject.getGuidList();						
				Hashtable tableMap = dbObject.getTableMap();
				Hashtable multipleMap = dbObject.getMultipleMap();						
				
				String baseTableName = dbObject.getBaseTable();
				String resultTableName = dbObject.getResultTable();						
			
				DBUtil.addOrUpdate(baseTableName,tableKey,guidList,tableMap,multipleMap);
								
				updateResult(generationId, resultTableName, guidList);				
			}
						
			reportLogger.log(Level.INFO,"Completing the Updation with the total count of "+count);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateResult(Long generationId,String resultTableName,ArrayList guids)
	{
		if(tableProps.containsKey("resultHandling"))
		{
			// Results are recorded unless resultHandling is "no-update" in any case; a missing key
			// also records them.
			if(!((String)tableProps.get("resultHandling")).equalsIgnoreCase("no-update"))
				ReportHandler.addSIDReportResult(generationId,resultTableName,guids);
		}
		else
			ReportHandler.addSIDReportResult(generationId,resultTableName,guids);
	}
	
	public boolean isCompleted()
	{		
		if(shutDown)
		{
			if(totalCount > 0)
				reportLogger.log(Level.INFO,"BUG : It Should not happen "+totalCount);
			
			return true;
		}
		
		return isCompleted;
	}
	
	public void shutDown()
	{
		shutDown = true;
	}
	
	public void setTableProps(Hashtable props)
	{
		this.tableProps = props;
	}
	
	public synchronized void addToQueue(String objectClass,String guid,Hashtable map,Hashtable relationalMap)
	{
		synchronized(queueLock)
		{
			isCompleted = false;
			totalCount ++;
			
			DirectorySearchDBObject dbObject = (DirectorySearchDBObject)objects.get(objectClass);
			
			if(dbObject == null)
			{
				dbObject = new DirectorySearchDBObject(objectClass);
				
				objects.put(objectClass,dbObject);
			}
			
			dbObject.add(guid,map,relationalMap);
			
			if(totalCount >= 500)
			{
				notifyAll();
			}
		}
	}
	
	/**
	 * Producer-side throttle: with 500 or more pending, it polls every 100 ms until the worker has
	 * emptied the queue.
	 */
	public void checkForNextUpdate()
	{
		if(totalCount >= 500)
		{
			while(!isCompleted)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
