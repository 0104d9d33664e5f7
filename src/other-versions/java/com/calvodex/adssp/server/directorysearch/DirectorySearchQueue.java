/*
 * Batches directory objects handed in by producer threads and writes them to the database on a
 * worker thread that the constructor starts. addToQueue groups entries by object class under
 * queueLock. The worker wakes every 500 ms, or sooner once 500 entries are pending, swaps out the
 * pending table and writes each group through DBUtil and ReportHandler. setTableProps must be
 * called before entries are processed, since process reads the domain name and generation id from
 * it.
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
	 * Volatile so the polling loop in checkForNextUpdate sees the worker's change without holding
	 * a lock.
	 */
	private volatile boolean isCompleted = false;
	private boolean shutDown = false;
	private Hashtable objects = null;
	private Object queueLock = new Object();
	private int totalCount = 0;
	private Hashtable tableProps = null;
	protected String tableKey = "OBJECT_GUID";


	public DirectorySearchQueue()
	{
		objects = new Hashtable();
		reportLogger.log(Level.INFO,"Initialiazing SearchProfile Queue");
		start();
	}

	public void run()
	{
		try {
			while(shutDown==false) {
				checkAndProcess();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void checkAndProcess()
	{
		// Waits on this object's monitor for at most 500 ms; the notifyAll in addToQueue cuts the
		// wait short.
		waitForUpdate(500);
		process();
		// Checked after the write, so completion is only reported if no entry arrived while
		// process was running.
		synchronized(queueLock) {
			if(totalCount == 0) {
				isCompleted = true;
			}
		}
	}

	public synchronized void waitForUpdate(long t)
	{
		try {
			super.wait(t);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void process()
	{	
		try { 
			int count = 0;
			Hashtable objs = null;
			// Take the pending batch under the lock and leave a fresh table for new entries
			synchronized(queueLock) {
			    if(totalCount == 0) {
				return;
				}
			    count = totalCount;
			    totalCount = 0;
			    objs = objects;
			    objects = new Hashtable();
			}
			String domainName = (String)(tableProps.get("domainName"));
			Long generationId = (Long) tableProps.get("generationId");
			Enumeration e = objs.keys();
			while(e.hasMoreElements()) {
				// Each value holds one object class's group, so a batch makes one addOrUpdate call
				// per class.
				DirectorySearchDBObject dbObject = (DirectorySearchDBObject) objs.get(e.nextElement());
                ArrayList guidList = dbObject.getGuidList();
				Hashtable tableMap = dbObject.getTableMap();
				Hashtable multipleMap = dbObject.getMultipleMap();
				String baseTableName = dbObject.getBaseTable();
				String resultTableName = dbObject.getResultTable();
				DBUtil.addOrUpdate(baseTableName,tableKey,guidList,tableMap,multipleMap);
				updateResult(generationId,resultTableName,guidList);
			}
			reportLogger.log(Level.INFO,"Completing the Updation with the total count of "+count);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void updateResult(Long generationId,String resultTableName,ArrayList guids)
	{
		ReportHandler.addSIDReportResult(generationId,resultTableName,guids);
	}

	public boolean isCompleted()
	{
		// After shutdown this always reports completion; a pending count is only logged.
		if(this.shutDown) {
			if(totalCount > 0) {
				reportLogger.log(Level.INFO,"BUG : It Should not happen "+totalCount);
			}
			return true;
		}
		return isCompleted;
	}

	public void shutDown()
	{
		this.shutDown = true;
	}

	public void setTableProps(Hashtable props)
	{
		tableProps = props;
	}

	/**
	 * Synchronized on this so that notifyAll owns the monitor that waitForUpdate waits on.
	 */
	public synchronized void addToQueue(String objectClass,String guid,Hashtable map,Hashtable relationalMap)
	{
		synchronized(queueLock) {
		    isCompleted = false;
		    totalCount++;
		    DirectorySearchDBObject dbObject = (DirectorySearchDBObject)objects.get(objectClass);
		    if(dbObject == null) {
			dbObject = new DirectorySearchDBObject(objectClass);
			objects.put(objectClass,dbObject);
		    }
		    dbObject.add(guid,map,relationalMap);
		    // Wake the worker early once a full batch has accumulated
		    if(totalCount >= 500) {
			notifyAll();
		    }
		}
	}

	public void checkForNextUpdate()
	{
		// Block the producer until the current full batch has been written
		if (totalCount >= 500) {
			// Polls every 100 ms; for example, after 500 adds it loops until the worker drains the
			// batch and finds the count at zero.
			while(!isCompleted) {
				try {
					Thread.sleep(100);
				}
				catch(Exception e) {
					e.printStackTrace();
				}	
			}
		}
	}	
}
