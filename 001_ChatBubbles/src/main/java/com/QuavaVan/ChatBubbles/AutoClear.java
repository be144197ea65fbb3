/*
 * One-shot scheduled task that, after BubbleProperties.AutoDeleteTimer seconds, despawns the
 * player's bubble and removes it from the map it shares with the plugin.
 */
package com.QuavaVan.ChatBubbles;

import de.inventivegames.hologram.Hologram;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoClear extends BukkitRunnable {
	private HashMap<Player, Hologram> chatbubbles;
	private Player player;
	public AutoClear(HashMap<Player, Hologram> bubbles, Player player, BubbleCore plugin) {
		this.chatbubbles = bubbles;
		this.player = player;
		// Seconds are multiplied by 20 ticks, so a timer of 3 gives a delay of 60 ticks.
		runTaskLater(plugin, plugin.getConfig().getInt("BubbleProperties.AutoDeleteTimer")*20);
	}
	@Override
	public void run() {
		if(chatbubbles.get(player) != null) {
			chatbubbles.get(player).despawn();
			chatbubbles.remove(player);
		}
		cancel();
	}

}
