/*
 * Shows a player's chat line as a floating hologram above them, and can also play a sound, show a
 * particle effect and remove the bubble after a delay. The constructor does all of it: it fills
 * the configured format, then either acts in any world or only in the one configured chat world,
 * depending on MultipleWorldSupport. The shared map keeps one hologram per player; the constructor
 * replaces that entry, and the delayed task later reads it and may remove it. A separate method
 * sends moderators an alert naming a player, a word and that player's coordinates.
 */
package com.QuavaVan.ChatBubbles;

import com.gmail.filoghost.holographicdisplays.api.Hologram;
import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;

import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class ChatBubble implements Listener {

	/**
	 * Needs the config keys Chat, BubbleFormat and BubbleHeigth to be set, because their values
	 * are used without a null check.
	 */
	public ChatBubble(Player player, HashMap<Player, Hologram> playerBubbles, String msg, Plugin plugin) {

		String tussenvoegsel = plugin.getConfig().getString("Chat");

		String formatMsg = plugin.getConfig().getString("BubbleFormat");

		// The chat prefix may use '&' colour codes; ChatColor.RESET is added after it so its
		// colour does not carry into the rest of the bubble.
		tussenvoegsel = ChatColor.translateAlternateColorCodes('&', tussenvoegsel);
		formatMsg = formatMsg.replace("%playername-display%", player.getDisplayName());
		formatMsg = formatMsg.replaceAll("%playername%", player.getName());
		formatMsg = formatMsg.replaceAll("%chat%", tussenvoegsel + ChatColor.RESET);
		// The message goes in through literal replace, so its characters are inserted exactly as
		// typed.
		formatMsg = formatMsg.replace("%message%", msg);

		// With multi-world support off, a bubble is made only when the player's world UID, as a
		// string, equals ChatWorld; otherwise nothing is created or changed here.
		if (!plugin.getConfig().getBoolean("MultipleWorldSupport"))
			if (player.getWorld().getUID().toString().equals(plugin.getConfig().getString("ChatWorld"))) {
				if (playerBubbles.get(player) == null) {
					// The bubble sits a whole number of blocks above the player's feet, e.g. y
					// 64.0 with BubbleHeigth 3 gives 67.0.
					final Hologram hg = HologramsAPI.createHologram(plugin, new Location(player.getWorld(),
							player.getLocation().getX(),
							player.getLocation().getY() + plugin.getConfig().getInt("BubbleHeigth"),
							player.getLocation().getZ()));

					playerBubbles.put(player, hg);

					hg.appendTextLine(formatMsg);

					// A sound needs both the permission and the config switch; ChatSound must name
					// a Bukkit Sound constant exactly, or Sound.valueOf throws
					// IllegalArgumentException.
					if (player.hasPermission("chatbubbles.chatsound"))
						if (plugin.getConfig().getBoolean("ChatSoundEnabled"))
							player.getWorld().playSound(player.getLocation(),
									Sound.valueOf(plugin.getConfig().getString("ChatSound")), 1f, 1f);

					if (player.hasPermission("chatbubbles.chatparticle"))
						if (plugin.getConfig().getBoolean("ParticleEffectEnabled")) {
							// Particles use a fixed 2.1-block offset that does not follow
							// BubbleHeigth.
							Location loc = new Location(player.getWorld(), player.getLocation().getX(),
									player.getLocation().getY() + 2.1f, player.getLocation().getZ());
							ParticleEffect.valueOf(plugin.getConfig().getString("ParticleEffect")).display(0.0f, 0.0f,
									0.0f, 1.0f, 1, loc, 20);
						}

				} else {
					// The new hologram is made first, then the old one is deleted and its entry
					// replaced, so the map never points to a deleted hologram once this block
					// ends.
					final Hologram hg = HologramsAPI.createHologram(plugin, new Location(player.getWorld(),
							player.getLocation().getX(),
							player.getLocation().getY() + plugin.getConfig().getInt("BubbleHeigth"),
							player.getLocation().getZ()));
					playerBubbles.get(player).delete();
					playerBubbles.remove(player);
					playerBubbles.put(player, hg);

					hg.appendTextLine(formatMsg);

					if (player.hasPermission("chatbubbles.chatsound"))
						if (plugin.getConfig().getBoolean("ChatSoundEnabled"))
							player.getWorld().playSound(player.getLocation(),
									Sound.valueOf(plugin.getConfig().getString("ChatSound")), 1f, 1f);

					if (player.hasPermission("chatbubbles.chatparticle"))
						if (plugin.getConfig().getBoolean("ParticleEffectEnabled")) {
							Location loc = new Location(player.getWorld(), player.getLocation().getX(),
									player.getLocation().getY() + 2.1f, player.getLocation().getZ());
							ParticleEffect.valueOf(plugin.getConfig().getString("ParticleEffect")).display(0.0f, 0.0f,
									0.0f, 1.0f, 1, loc, 20);
						}
				}
			}

		// Same steps as the single-world branch, but with no world check, so every chat message
		// gets a bubble.
		if (plugin.getConfig().getBoolean("MultipleWorldSupport")) {
			if (playerBubbles.get(player) == null) {

				final Hologram hg = HologramsAPI.createHologram(plugin, new Location(player.getWorld(),
						player.getLocation().getX(),
						player.getLocation().getY() + plugin.getConfig().getInt("BubbleHeigth"),
						player.getLocation().getZ()));

				playerBubbles.put(player, hg);

				hg.appendTextLine(formatMsg);

				if (player.hasPermission("chatbubbles.chatsound"))
					if (plugin.getConfig().getBoolean("ChatSoundEnabled"))
						player.getWorld().playSound(player.getLocation(),
								Sound.valueOf(plugin.getConfig().getString("ChatSound")), 1f, 1f);

				if (player.hasPermission("chatbubbles.chatparticle"))
					if (plugin.getConfig().getBoolean("ParticleEffectEnabled")) {
						Location loc = new Location(player.getWorld(), player.getLocation().getX(),
								player.getLocation().getY() + 2.1f, player.getLocation().getZ());
						ParticleEffect.valueOf(plugin.getConfig().getString("ParticleEffect")).display(0.0f, 0.0f, 0.0f,
								1.0f, 1, loc, 20);
					}
			} else {
				final Hologram hg = HologramsAPI.createHologram(plugin, new Location(player.getWorld(),
						player.getLocation().getX(),
						player.getLocation().getY() + plugin.getConfig().getInt("BubbleHeigth"),
						player.getLocation().getZ()));
				playerBubbles.get(player).delete();
				playerBubbles.remove(player);
				playerBubbles.put(player, hg);

				hg.appendTextLine(formatMsg);

				if (player.hasPermission("chatbubbles.chatsound"))
					if (plugin.getConfig().getBoolean("ChatSoundEnabled"))
						player.getWorld().playSound(player.getLocation(),
								Sound.valueOf(plugin.getConfig().getString("ChatSound")), 1f, 1f);

				if (player.hasPermission("chatbubbles.chatparticle"))
					if (plugin.getConfig().getBoolean("ParticleEffectEnabled")) {
						Location loc = new Location(player.getWorld(), player.getLocation().getX(),
								player.getLocation().getY() + 2.1f, player.getLocation().getZ());
						ParticleEffect.valueOf(plugin.getConfig().getString("ParticleEffect")).display(0.0f, 0.0f, 0.0f,
								1.0f, 1, loc, 20);
					}
			}
		}

		// The delay is in ticks at 20 per second, so an autoClearTime of 5 gives 100 ticks.
		// The task removes only the bubble that is current now, so a later message's bubble keeps
		// its full time.
		final Hologram bubble = playerBubbles.get(player);
		// If no bubble was made and none existed, bubble is null; when the task runs and the map
		// still has no entry, clearBubbles is called and does nothing.
		if (plugin.getConfig().getBoolean("enableAutoClear"))
			plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
				@Override
				public void run() {
					// Compares references, so a newer bubble from a later message is left alone.
					if (playerBubbles.get(player) == bubble)
						clearBubbles(plugin, bubble, playerBubbles, player);
				}
			}, plugin.getConfig().getLong("autoClearTime") * 20);
	}

	/**
	 * Deletes holo only while the player still has a map entry, and then removes that entry.
	 */
	public void clearBubbles(Plugin plugin, Hologram holo, HashMap<Player, Hologram> playerBubbles, Player p) {
		if (playerBubbles.get(p) != null) {
			holo.delete();
			playerBubbles.remove(p);
		}
	}

	/**
	 * Sends the alert to every online player who has the mod permission, including the sender if
	 * they have it. The coordinates are printed as raw doubles, e.g. "x: 10.5y: 64.0z: -3.2".
	 */
	public void onPlayerSwear(Plugin plugin, Player player, String word) {
		for (Player p : Bukkit.getServer().getOnlinePlayers())
			if (p.hasPermission("chatbubbles.anticurse.mod"))
				p.sendMessage(ChatColor.DARK_GREEN + "ChatBubbles-" + ChatColor.RED + "AntiCheat" + ChatColor.WHITE
						+ ": " + ChatColor.RED + player.getName() + ChatColor.WHITE + " just cursed!" + ChatColor.RED
						+ "Word: " + ChatColor.YELLOW + word + ChatColor.RED + " Location" + ChatColor.WHITE + ": "
						+ ChatColor.YELLOW + "x: " + player.getLocation().getX() + "y: "
						+ player.getLocation().getY() + "z: " + player.getLocation().getZ());
	}
}
