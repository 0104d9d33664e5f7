/*
 * Tracks a ProcessObject per domain name that records which actions (add, update, delete,
 * scheduleUpdate) are running, so a conflicting domain operation is refused. One shared instance
 * comes from getInstance. process and set register work under the instance lock and throw
 * ADSSPException when the domain is busy, and finished clears an action by key.
 * isAnyDomainUpdateInProgress scans all configured domains for add, update or scheduleUpdate work.
 * The map lasts as long as the instance and keeps an entry for each domain ever registered.
 */
package com.calvodex.adssp.server.domain.process;

import com.adventnet.sym.adsm.common.server.ProcessObject;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class DomainProcess
{
        /**
         * volatile lets the double-checked locking in getInstance publish a fully built instance
         * to other threads.
         */
        private static volatile DomainProcess instance = null;
        /**
         * Maps a domain name to its ProcessObject; set and process add entries, and nothing here
         * removes them.
         */
        private Hashtable hash = null;
        
        public static DomainProcess getInstance()
        {
                if (instance==null)
                {
                        synchronized (DomainProcess.class)
                        {
                                if (instance==null)
                                {
                                        instance = new DomainProcess();
                                }
                        }
                }
                
                return instance;
        }

        public DomainProcess()
        {
                hash = new Hashtable();
        }
        
        /**
         * Walks the configured domains, reads each entry's DOMAIN_NAME, and returns true as soon
         * as one has an add, update or scheduleUpdate action running; delete does not count.
         * Domains with no map entry are skipped, and any exception yields false.
         */
        public boolean isAnyDomainUpdateInProgress()
        {
                try
                {
                        JSONObject domains = DomainHandler.getConfiguredDomains();
                        Iterator itr = domains.keys();
                        
                        while(itr.hasNext()){
                                String distinName = (String) itr.next();
                                JSONObject p = (JSONObject) domains.get(distinName);
                                String domainName = (String) p.get("DOMAIN_NAME");

                                ProcessObject process = null;
                                if (hash.get(domainName) != null)
                                {
                                        process = (ProcessObject) hash.get(domainName);
                                        ArrayList currentActions = process.getCurrentActions();
                                        if (currentActions.contains("scheduleUpdate") || currentActions.contains("update") || currentActions.contains("add")){
                                                return true;
                                        }
                                }
                        }
                        return false;
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                        return false;
                }

        }
        
        /**
         * Stricter than process: any current action at all, not only the four named ones, makes
         * the call throw. The ProcessObject is stored only after the check passes.
         */
        public synchronized void set(String key, String domainName, String action) throws Exception
        {
                ProcessObject process = null;
                if (hash.get(domainName) == null)
                {
                        process = new ProcessObject(domainName);
                }
                else
                {
                        process = (ProcessObject)hash.get(domainName);
                }
                ArrayList currentActions = process.getCurrentActions();
           
                if (currentActions.size() > 0)
                {        
                	throw new ADSSPException("adssp.exception.java.domainp_update_domain");
                }
                process.set(key, action);
                hash.put(domainName, process);
        }
        
        /**
         * Needs an earlier set or process call for the same domain to have put an entry in the
         * map.
         */
        public void finished(String key, String domainName)
        {
                ProcessObject process = (ProcessObject) hash.get(domainName);
                process.finished(key);
        }
        
        public synchronized boolean process(String key, String domainName, Long loginId, String action, Hashtable props) throws Exception
        {
                ProcessObject process = null;
                if (hash.get(domainName) == null)
                {
                        process = new ProcessObject(domainName);
                }
                else
                {
                        process = (ProcessObject)hash.get(domainName);
                }
                
                // The entry is stored before the checks, so a newly created ProcessObject stays in
                // the map even when a check below throws.
                hash.put(domainName, process);
                
                ArrayList currentActions = process.getCurrentActions();
            
                if (currentActions.contains("add"))
                {
                	throw new ADSSPException("adssp.exception.java.domainp_update_domain");
                }
                                        
                if (currentActions.contains("update"))
                {
                	throw new ADSSPException("adssp.exception.java.domainp_update_domain");
                }
                
                // A running delete gets its own message key, while add, update and scheduleUpdate
                // share the update message.
                if (currentActions.contains("delete"))
                {
                	throw new ADSSPException("adssp.exception.java.domainp_delete_domain");
                }
                
                if (currentActions.contains("scheduleUpdate"))
                {
                	throw new ADSSPException("adssp.exception.java.domainp_update_domain");
                }
                
                // Reached only when none of the four actions is running; a refusal is signalled by
                // an exception, so the return value is always true.
                process.startProcess(key, loginId, action, props);
                return true;
        }
        
}
