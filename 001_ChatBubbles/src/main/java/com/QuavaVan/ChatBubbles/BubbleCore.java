/*
 * Bukkit plugin that shows each chat message as a hologram above the speaker and lets every player
 * switch this on or off. Per-player state lives in three maps keyed by Player: the shown hologram,
 * the toggle flag and the pending AutoClear task. Toggle flags are loaded on enable and join and
 * written back on quit and kick. They go to a MySQL table when MySQL.enabled is set and a
 * connection was opened, or else to ToggleData.<uuid> in the config. Teleports, armor-stand hits
 * and right-clicks, toggling off and leaving despawn the stored hologram and drop it from the map,
 * while movement repositions it.
 */
package com.QuavaVan.ChatBubbles;

import com.huskehhh.mysql.mysql.MySQL;

import de.inventivegames.hologram.Hologram;
import de.inventivegames.hologram.HologramAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BubbleCore extends JavaPlugin implements Listener{
	/**
	 * Holds at most one hologram per player; a new message despawns the old one before putting the
	 * new one.
	 */
	HashMap<Player, Hologram> chatbubbles = new HashMap<Player, Hologram>();
	/**
	 * Per-player bubble switch. chat unboxes this value, so an entry must exist, set in onEnable
	 * or join, before the player chats.
	 */
	HashMap<Player, Boolean> cbToggle = new HashMap<Player, Boolean>();
	/**
	 * Pending AutoClear per player, kept so that a newer message can cancel the older timer before
	 * scheduling its own.
	 */
	HashMap<Player, BukkitRunnable> cbTimer = new HashMap<Player, BukkitRunnable>();
	final String username = getConfig().getString("MySQL.username");
	final String password = getConfig().getString("MySQL.password");
	final String host = getConfig().getString("MySQL.host");
	final String port = getConfig().getString("MySQL.port");
	final String database = getConfig().getString("MySQL.database");
	/**
	 * Set only after openConnection succeeds. join, quit and kick check it and fall back to the
	 * config file when it is false.
	 */
	boolean connected = false;
	MySQL MySQL = new MySQL(host, port, database, username, password);
	Connection c = null;

	public void onEnable(){
		// copyDefaults followed by saveConfig writes the bundled default keys into the config
		// file, so the later lookups of messages and bubble properties find values.
		getConfig().options().copyDefaults(true);
		saveConfig();
		getServer().getPluginManager().registerEvents(this, this);
		getServer().getConsoleSender().sendMessage(ChatColor.AQUA + "ChatBubbles has been enabled!");
		if(getConfig().getBoolean("MySQL.enabled")) {	
			try {
				// If this throws, connected stays false and toggles are read and written through
				// the config instead.
				c = MySQL.openConnection();
				connected = true;
				Statement statement = c.createStatement();
				// The UNIQUE key on uuid lets quit and kick use INSERT ... ON DUPLICATE KEY
				// UPDATE, which keeps one row per player.
				statement.execute("CREATE TABLE IF NOT EXISTS chatbubbleData (id INT AUTO_INCREMENT, uuid CHAR(36), toggle BOOLEAN, PRIMARY KEY (id), UNIQUE KEY (uuid));");

			} catch (ClassNotFoundException | SQLException e) {
				e.printStackTrace();
			}
		}
		// Players who are already online when the plugin enables get no join event, so their
		// toggles are loaded here. This loop reads only the config, not the database, and defaults
		// to true.
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(!getConfig().contains("ToggleData." + p.getUniqueId().toString())) {
				cbToggle.put(p, true);
			} else {
				cbToggle.put(p, getConfig().getBoolean("ToggleData." + p.getUniqueId().toString()));
			}
		}
	}
	public void onDisable(){
		for(Hologram h : chatbubbles.values()) {
			h.despawn();
			chatbubbles.remove(h);
		}
		if(connected) {
			try {
				c.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Handles /chatbubbles for players only. It returns true in every case, so Bukkit never prints
	 * the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(sender instanceof Player){
			Player p = (Player) sender;
			if(cmd.getName().equalsIgnoreCase("chatbubbles")){
				int length = args.length;
				// With no arguments this shows the help menu; without the permission nothing is
				// sent.
				if(length == 0) {
					if(p.hasPermission("chatbubbles.help")) {
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ChatBubbles")) + " " + ChatColor.GOLD + "ChatBubbles Help Menu");
						p.sendMessage(ChatColor.YELLOW + "/" + ChatColor.AQUA + "cb toggle" + ChatColor.GREEN + " | Toggles chatbubbles.");
						p.sendMessage(ChatColor.YELLOW + "/" + ChatColor.AQUA + "cb reload" + ChatColor.GREEN + " | Reloads the config.");
						p.sendMessage(ChatColor.GOLD + "--------------------------------");
					}
				}
				// Any other argument count or unknown subcommand is ignored with no reply.
				if(length == 1) {
					if(args[0].equalsIgnoreCase("toggle")) {
						if(p.hasPermission("chatbubbles.toggle")) {
							// A missing toggle counts as enabled, so the first toggle turns
							// bubbles off.
							if(cbToggle.get(p) == null) {
								cbToggle.put(p, false);
								// Saving then reloading stores the flag under ToggleData.<uuid>,
								// which join reads back when MySQL is not in use.
								getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
								saveConfig();
								reloadConfig();
								// Turning bubbles off also removes a bubble that is already shown.
								if(chatbubbles.get(p) != null){
									chatbubbles.get(p).despawn();
									chatbubbles.remove(p);
								}
								p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ChatBubbles")) + " " + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ToggleDisabled")));
							} else {
								if(cbToggle.get(p) == false) {
									cbToggle.put(p, true);
									getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
									saveConfig();
									reloadConfig();
									p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ChatBubbles")) + " " + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ToggleEnabled")));
								} else if(cbToggle.get(p)) {
									cbToggle.put(p, false);
									getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
									saveConfig();
									reloadConfig();
									if(chatbubbles.get(p) != null){
										chatbubbles.get(p).despawn();
										chatbubbles.remove(p);
									}
									p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ChatBubbles")) + " " + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ToggleDisabled")));
								}
							}
						}
					} else if(args[0].equalsIgnoreCase("reload")) {
						if(p.hasPermission("chatbubbles.reload")) {
							// Rereads the file, so edited messages and bubble properties apply
							// from the next chat on. The MySQL fields keep the values read when
							// the plugin object was built.
							reloadConfig();
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ChatBubbles")) + " " + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ConfigReloaded")));
						}
					}
				}
			}
		} else {
			sender.sendMessage(ChatColor.RED + "This command can only be used as player!");
		}
		return true;
	}
	/**
	 * Any teleport drops the bubble outright instead of moving it.
	 */
	@EventHandler(priority=EventPriority.HIGHEST)
	public void teleport(PlayerTeleportEvent e) {
		if(chatbubbles.get(e.getPlayer()) != null) {
			chatbubbles.get(e.getPlayer()).despawn();
			chatbubbles.remove(e.getPlayer());
		}
	}
	@EventHandler
	public void chat(PlayerChatEvent e){
		Player p = e.getPlayer();
		if(p.hasPermission("chatbubbles.chat")) {
			if(cbToggle.get(p)) {
				if(p.getGameMode() != GameMode.SPECTATOR) {
					if(chatbubbles.get(p) != null){
						chatbubbles.get(p).despawn();
						chatbubbles.remove(p);
					}
					// %player% becomes the name, %playerdisplay% the custom name or else the name,
					// and %msg% the message. & codes are translated after the message is inserted,
					// so & codes typed in chat also become colors. For example, "&e%player%:
					// %msg%" for Steve saying "hi" gives a yellow "Steve: hi".
					String format = getConfig().getString("BubbleProperties.Format");
					format = format.replace("%player%", p.getName());
					if(p.getCustomName() != null) {
						format = format.replace("%playerdisplay%", p.getCustomName());
					} else {
						format = format.replace("%playerdisplay%", p.getName());
					}
					format = format.replace("%msg%", e.getMessage());
					format = ChatColor.translateAlternateColorCodes('&', format);
					Location spawn = p.getLocation();
					// The first placement is a fixed 5.5 blocks above the feet; later moves use
					// BubbleProperties.Height instead.
					spawn.setY(spawn.getY()+5.5);
					Hologram holo = HologramAPI.createHologram(spawn, format);
					// Without StickToHead the hologram is spawned and then moved to the spawn
					// point; with it, the hologram is attached to the player before spawning.
					if(!getConfig().getBoolean("BubbleProperties.StickToHead")) {
						holo.spawn();
						holo.move(spawn);
					} else {
						holo.setAttachedTo(p);
						holo.spawn();
					}
					chatbubbles.put(p, holo);
					if(getConfig().getBoolean("BubbleProperties.AutoDelete")) {
						// Each message restarts the delay. The older AutoClear is cancelled so
						// that it cannot clear the new bubble early, because AutoClear removes
						// whatever bubble the map holds for the player.
						if(cbTimer.get(p) == null) {
							cbTimer.put(p, new AutoClear(chatbubbles, p, this));
						} else {
							cbTimer.get(p).cancel();
							cbTimer.remove(p);
							cbTimer.put(p, new AutoClear(chatbubbles, p, this));
						}
					}
					if(getConfig().getBoolean("BubbleProperties.SoundEnabled") && p.hasPermission("chatbubbles.sound")){
						// Sound.valueOf needs an exact enum constant name from the config; an
						// unknown name throws IllegalArgumentException.
						p.getWorld().playSound(p.getLocation(), Sound.valueOf(getConfig().getString("BubbleProperties.Sound")),
								getConfig().getInt("BubbleProperties.SoundVolume"),getConfig().getInt("BubbleProperties.SoundPitch"));
					}
					if(getConfig().getBoolean("BubbleProperties.ParticlesEnabled") && p.hasPermission("chatbubbles.particles")) {
						// The particles are centered one block above the player's feet.
						ParticleEffect.valueOf(getConfig().getString("BubbleProperties.Particle")).display((float)getConfig().getDouble("BubbleProperties.ParticleOffsetX"),
								(float)getConfig().getDouble("BubbleProperties.ParticleOffsetY"),
								(float)getConfig().getDouble("BubbleProperties.ParticleOffsetZ"),
								(float)getConfig().getDouble("BubbleProperties.ParticleSpeed"),
								getConfig().getInt("BubbleProperties.ParticleAmount"),
								new Location(p.getWorld(), p.getLocation().getX(), p.getLocation().getY()+1, p.getLocation().getZ()), 100);
					}
				}
			}			
		}
	}
	@EventHandler
	public void join(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if(getConfig().getBoolean("MySQL.enabled") && connected) {
			// Players without a stored row start with bubbles enabled
			cbToggle.put(p, true);
			// A failed query still leaves the default entry in place, so chat can read a toggle
			// for this player.
			try (Statement statement = c.createStatement()) {
				ResultSet res = statement.executeQuery("SELECT * FROM chatbubbleData " +
						"WHERE uuid = '" + p.getUniqueId().toString() + "';");
				// uuid is UNIQUE, so at most one row matches and a single next() is enough.
				if(res.next()) {
					if(res.getString("uuid") != null) {
						cbToggle.put(p, res.getBoolean("toggle"));
					}
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} else {
			// Without MySQL, a missing ToggleData.<uuid> key means enabled.
			if(!getConfig().contains("ToggleData." + p.getUniqueId().toString())) {
				cbToggle.put(p, true);
			} else {
				cbToggle.put(p, getConfig().getBoolean("ToggleData." + p.getUniqueId().toString()));
			}
		}

	}
	@EventHandler
	public void leave(PlayerQuitEvent e) {
		// Saves the toggle to whichever store join would read, then despawns the bubble and drops
		// the player's map entries.
		Player p = e.getPlayer();
		if(!getConfig().getBoolean("MySQL.enabled") || !connected) {
			getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
			saveConfig();
			reloadConfig();
		} else {
			try (Statement statement = c.createStatement()) {
				// Upsert: a new UUID gets a row, and for a UUID already stored only toggle is
				// changed.
				statement.execute(("INSERT INTO chatbubbleData (uuid, toggle) VALUES ('" + p.getUniqueId().toString() + "', '" 
					+ intFromBool(cbToggle.get(p)) + "')" + " ON DUPLICATE KEY UPDATE toggle = '" +
						intFromBool(cbToggle.get(p)) + "';"));
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if(chatbubbles.get(p) != null) {
			chatbubbles.get(p).despawn();
			chatbubbles.remove(p);
		}
		// The toggle entry is removed only after it has been saved above.
		cbToggle.remove(p);
		cbTimer.remove(p);
	}
	/**
	 * Maps true to 1 and false to 0 for the BOOLEAN column; the INSERT sends it quoted as '1' or
	 * '0'.
	 */
	int intFromBool(boolean bool) {
		if(bool==true)return 1;
		return 0;
	}
	/**
	 * Only 1 gives true; 0 and every other value give false.
	 */
	boolean boolFromInt(int i) {
		if(i==1)return true;
		if(i==0)return false;
		return false;
	}
	@EventHandler
	public void MoveEvent(PlayerMoveEvent e) {
		// On every move, a shown bubble is placed BubbleProperties.Height blocks above the feet.
		// Height is read with getInt, so a value of 3 puts the bubble at y+3.
		Player p = e.getPlayer();
		if(chatbubbles.get(p) != null) {
			Location loc = p.getLocation();
			loc.setY(loc.getY()+getConfig().getInt("BubbleProperties.Height"));
			chatbubbles.get(p).move(loc);
		}
	}
	@EventHandler
	public void kick(PlayerKickEvent e) {
		// Saves and despawns the same way as quit, but keeps the toggle and timer entries.
		Player p = e.getPlayer();
		if(!getConfig().getBoolean("MySQL.enabled") || !connected) {
			getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
			saveConfig();
			reloadConfig();
		} else {
			try (Statement statement = c.createStatement()) {
				statement.execute(("INSERT INTO chatbubbleData (uuid, toggle) VALUES ('" + p.getUniqueId().toString() + "', '" 
					+ intFromBool(cbToggle.get(p)) + "')" + " ON DUPLICATE KEY UPDATE toggle = '" +
						intFromBool(cbToggle.get(p)) + "';"));
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if(chatbubbles.get(p) != null) {
			chatbubbles.get(p).despawn();
			chatbubbles.remove(p);
		}
	}
	@EventHandler
	public void attack(EntityDamageByEntityEvent e) {
		// A player hitting any armor stand, not only their own bubble, clears that player's
		// bubble.
		if(e.getDamager() instanceof Player) {
			if(e.getEntityType() == EntityType.ARMOR_STAND) {
				if(chatbubbles.get(e.getDamager()) != null) {
					chatbubbles.get(e.getDamager()).despawn();
					chatbubbles.remove(e.getDamager());
				}
			}
		}
	}
	@EventHandler
	public void rightclick(PlayerInteractAtEntityEvent e) {
		// Right-clicking any armor stand clears the clicker's bubble.
		if(e.getRightClicked() instanceof ArmorStand) {
			if(chatbubbles.get(e.getPlayer()) != null) {
				chatbubbles.get(e.getPlayer()).despawn();
				chatbubbles.remove(e.getPlayer());
			}
		}
	}
	/**
	 * After AutoDeleteTimer seconds times 20 ticks, this removes only the map entry. Unlike
	 * AutoClear, it does not despawn the hologram and is not stored in cbTimer.
	 */
	void autoClear(final Player p) {
		new BukkitRunnable(){
			public void run(){
				if(chatbubbles.get(p) != null) {
					chatbubbles.remove(p);
				}
			}
		}.runTaskLater(this, getConfig().getLong("BubbleProperties.AutoDeleteTimer")*20);
	}
}
