// Stand-in for the Bukkit API (no registry here serves it): runs sync tasks on the server's one main
// thread, in ticks of 50 ms, and async tasks each on a thread of their own. Task ids start at 1.
package org.bukkit.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final ScheduledExecutorService mainThread;
	// Daemon threads, so a fetch still waiting does not keep a stopped server alive.
	private final ExecutorService asyncThreads = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Integer, ScheduledFuture<?>> tasks = new HashMap<>();
	private int lastId;

	public BukkitScheduler(ScheduledExecutorService mainThread) {
		this.mainThread = mainThread;
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		// A period under one tick repeats every tick.
		tasks.put(++lastId, mainThread.scheduleAtFixedRate(task, delay * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS));
		return lastId;
	}

	public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task) {
		asyncThreads.execute(task);
	}

	public void cancelTask(int taskId) {
		ScheduledFuture<?> task = tasks.remove(taskId);
		if (task != null) {
			task.cancel(false);
		}
	}
}
