/* Stand-in for the maker's framework class ServerThreadPool: runs the tasks of a session (e.g. agent
   installation) on a thread pool and knows which sessions have a run going. A session is released by its run, or,
   when its run has ended (e.g. in an error) and none of its tasks is left, by the pool itself. */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerThreadPool
{
	private static final ServerThreadPool INSTANCE = new ServerThreadPool();
	private final ExecutorService pool = Executors.newFixedThreadPool(5);
	/** Each session with the thread of its run (the one that registered it) and its tasks not yet done. */
	private final Map<String, Thread> sessions = new ConcurrentHashMap<String, Thread>();
	private final Map<String, AtomicInteger> pending = new ConcurrentHashMap<String, AtomicInteger>();

	public static ServerThreadPool getInstance()
	{
		return INSTANCE;
	}

	public void addSessionId(String sessionId)
	{
		sessions.put(sessionId, Thread.currentThread());
	}

	public void removeSessionId(String sessionId)
	{
		sessions.remove(sessionId);
	}

	public boolean hasSessions()
	{
		releaseEnded();
		return !sessions.isEmpty();
	}

	public boolean isRunning(String sessionId)
	{
		releaseEnded();
		return sessions.containsKey(sessionId);
	}

	public void runTask(String sessionId, Runnable task)
	{
		AtomicInteger left = pending.computeIfAbsent(sessionId, k -> new AtomicInteger());
		left.incrementAndGet();
		pool.execute(() -> {
			try
			{
				task.run();
			}
			finally
			{
				left.decrementAndGet();
			}
		});
	}

	private void releaseEnded()
	{
		sessions.entrySet().removeIf(e -> !e.getValue().isAlive() && pending.getOrDefault(e.getKey(), new AtomicInteger()).get() == 0);
		pending.keySet().removeIf(k -> !sessions.containsKey(k) && pending.get(k).get() == 0);
	}
}
