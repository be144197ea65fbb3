// Stand-in for the Bukkit API (not the real one): tasks run as the host's ticks pass.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	/** Each task with the tick it runs next and its period, or 0 for once. */
	private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
	private long tick;

	public void scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	/** A delay under one tick runs on the next tick. */
	public void scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.put(task, new long[] { tick + Math.max(1, delay), period });
	}

	public void cancel(Runnable task) {
		tasks.remove(task);
	}

	public void tick(int count) {
		for (int i = 0; i < count; i++) {
			tick++;
			for (Runnable task : new ArrayList<>(tasks.keySet())) {
				long[] due = tasks.get(task);
				if (due != null && due[0] == tick) {
					if (due[1] > 0)
						due[0] += due[1];
					else
						tasks.remove(task);
					task.run();
				}
			}
		}
	}
}
