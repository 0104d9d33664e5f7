/* Stand-in for the maker's framework class ServerThreadPool: runs the tasks of a session (e.g. agent
   installation) on a thread pool and knows which sessions have a run going. */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerThreadPool
{
	private static final ServerThreadPool INSTANCE = new ServerThreadPool();
	private final ExecutorService pool = Executors.newFixedThreadPool(5);
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public static ServerThreadPool getInstance()
	{
		return INSTANCE;
	}

	public void addSessionId(String sessionId)
	{
		sessions.add(sessionId);
	}

	public void removeSessionId(String sessionId)
	{
		sessions.remove(sessionId);
	}

	public boolean hasSessions()
	{
		return !sessions.isEmpty();
	}

	public boolean isRunning(String sessionId)
	{
		return sessions.contains(sessionId);
	}

	public void runTask(String sessionId, Runnable task)
	{
		pool.execute(task);
	}
}
