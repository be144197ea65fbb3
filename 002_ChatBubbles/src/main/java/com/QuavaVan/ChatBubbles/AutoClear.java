/*
 * Removes a player's chat bubble after a configured delay: the constructor schedules the task
 * itself, converting the BubbleProperties.AutoDeleteTimer seconds into server ticks (times 20, so
 * 5 becomes 100). Run then despawns whatever armor stand the shared map holds for that player and
 * drops the entry.
 */
package com.QuavaVan.ChatBubbles;

import java.util.HashMap;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoClear extends BukkitRunnable {
	private HashMap<Player, ArmorStand> chatbubbles;
	private Player p;

	public AutoClear(HashMap<Player, ArmorStand> bubbles, Player player, BubbleCore plugin) {
		chatbubbles = bubbles;
		p = player;
		runTaskLater(plugin, plugin.getConfig().getInt("BubbleProperties.AutoDeleteTimer") * 20);

	}

	@Override
	public void run() {
		
		if (chatbubbles.get(p) != null) {
			chatbubbles.get(p).remove();
			chatbubbles.remove(p);
		}
		cancel();

	}

}
