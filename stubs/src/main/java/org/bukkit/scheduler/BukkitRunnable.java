// Stand-in for the Bukkit API (not the real one).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	public void runTaskLater(Plugin plugin, long delay) {
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, delay);
	}

	/** Cancelling a task that has already run, or was cancelled, does nothing. */
	public void cancel() {
		Bukkit.getScheduler().cancel(this);
	}
}
