/*
 * Shows each player's chat message as the floating name of an invisible armor stand that rides the
 * player, and keeps a per-player on/off preference. Chat spawns a bubble and stores it in
 * chatbubbles, and a repeating task keeps it mounted. Teleporting, quitting, being kicked, or
 * hitting or right-clicking an armor stand despawns it, and when auto-delete is on an AutoClear
 * task held in cbTimer removes it later. Preferences live in cbToggle while the player is online.
 * They are loaded on enable or join and saved on quit or kick, either to a MySQL table or to
 * ToggleData.<uuid> entries in the plugin config.
 */
package com.QuavaVan.ChatBubbles;

import com.huskehhh.mysql.mysql.MySQL;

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
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BubbleCore extends JavaPlugin implements Listener {

	/**
	 * The current bubble per player; chat removes the old stand before storing a new one, so each
	 * player has at most one.
	 */
	HashMap<Player, ArmorStand> chatbubbles = new HashMap<>();
	/**
	 * True means bubbles are on; the toggle command treats a missing entry as on.
	 */
	HashMap<Player, Boolean> cbToggle = new HashMap<>();
	/**
	 * The pending AutoClear per player, kept so a newer message can cancel the older countdown.
	 */
	HashMap<Player, BukkitRunnable> cbTimer = new HashMap<>();
	/**
	 * These connection settings are read once when the plugin object is constructed, so /cb reload
	 * does not change them.
	 */
	final String username = getConfig().getString("MySQL.username");
	final String password = getConfig().getString("MySQL.password");
	final String host = getConfig().getString("MySQL.host");
	final String port = getConfig().getString("MySQL.port");
	final String database = getConfig().getString("MySQL.database");
	/**
	 * Set only after openConnection returns; join, leave and kick use it to pick MySQL or the
	 * config as storage.
	 */
	boolean connected = false;
	MySQL MySQL = new MySQL(host, port, database, username, password);
	Connection c = null;

	public void onEnable() {
		// Writes any keys missing from the config file using the bundled defaults, so later
		// getString calls find values.
		getConfig().options().copyDefaults(true);
		saveConfig();
		getServer().getPluginManager().registerEvents(this, this);
		getServer().getConsoleSender().sendMessage(ChatColor.AQUA + "ChatBubbles has been enabled!");

		if (getConfig().getBoolean("MySQL.enabled")) {
			try {
				c = MySQL.openConnection();
				connected = true;

				Statement statement = c.createStatement();
				// The unique uuid key is what lets the INSERT ... ON DUPLICATE KEY UPDATE in leave
				// and kick overwrite a player's row instead of adding a second one.
				String table = "CREATE TABLE IF NOT EXISTS chatbubbleData (id INT AUTO_INCREMENT, uuid CHAR(36), toggle BOOLEAN, PRIMARY KEY (id), UNIQUE KEY (uuid));";

				statement.execute(table);
			} catch (ClassNotFoundException | SQLException e) {

				e.printStackTrace();
			}
		}

		// Keeps each bubble mounted on its player
		Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new BukkitRunnable() {

			@Override
			public void run() {
				// Runs every 5 ticks starting at once; a bubble that was knocked off its player is
				// mounted again on the next pass.
				for (Player p : Bukkit.getOnlinePlayers()) {
					if (chatbubbles.get(p) != null) {

						if (p.getPassenger() != chatbubbles.get(p)) {
							p.setPassenger(chatbubbles.get(p));

						}
					}
				}
			}
		}, 0, 5);

		// Players already online at enable get their preference from the config entries only, even
		// when MySQL is enabled; a player with no entry defaults to on.
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (!getConfig().contains("ToggleData." + p.getUniqueId().toString())) {
				cbToggle.put(p, true);
			} else {
				cbToggle.put(p, getConfig().getBoolean("ToggleData." + p.getUniqueId().toString()));

			}
		}
	}

	public void onDisable() {

		// Despawns the stands so no invisible bubbles stay in the world after shutdown.
		for (ArmorStand h : chatbubbles.values()) {
			h.remove();
			chatbubbles.remove(h);
		}
		if (connected) {
			try {
				c.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always returns true, so Bukkit never prints the usage text. No arguments shows help (with
	 * permission), one argument handles toggle or reload, and any other argument count does
	 * nothing.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (sender instanceof Player) {
			Player p = (Player) sender;
			if (cmd.getName().equalsIgnoreCase("chatbubbles")) {
				int length = args.length;
				if (length == 0 && p.hasPermission("chatbubbles.help")) {
					p.sendMessage(ChatColor.translateAlternateColorCodes('&',
							getConfig().getString("Messages.ChatBubbles")) + " " + ChatColor.GOLD
							+ "ChatBubbles Help Menu");
					p.sendMessage(ChatColor.YELLOW + "/" + ChatColor.AQUA + "cb toggle" + ChatColor.GREEN
							+ " | Toggles chatbubbles.");
					p.sendMessage(
							ChatColor.YELLOW + "/" + ChatColor.AQUA + "cb reload" + ChatColor.GREEN + " | Reloads the config.");
					p.sendMessage(ChatColor.GOLD + "--------------------------------");
				}
				if (length == 1) {
					if (args[0].equalsIgnoreCase("toggle")) {
						if (p.hasPermission("chatbubbles.toggle")) {
							// With no stored state the player counts as on, so this first toggle
							// switches bubbles off.
							if (cbToggle.get(p) == null) {
								cbToggle.put(p, false);
								// Saving writes the choice to disk at once, and reloading makes
								// later getConfig calls see the saved file.
								getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
								saveConfig();
								reloadConfig();
								// Turning bubbles off also removes the bubble already shown;
								// turning them on only sets the flag.
								if (chatbubbles.get(p) != null) {
									chatbubbles.get(p).remove();
									chatbubbles.remove(p);
								}

								p.sendMessage(
										ChatColor.translateAlternateColorCodes('&',
												getConfig().getString("Messages.ChatBubbles")) + " "
												+ ChatColor.translateAlternateColorCodes('&',
														getConfig().getString("Messages.ToggleDisabled")));
							} else if (!cbToggle.get(p)) {
								cbToggle.put(p, true);

								getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
								saveConfig();
								reloadConfig();

								p.sendMessage(
										ChatColor.translateAlternateColorCodes('&',
												getConfig().getString("Messages.ChatBubbles")) + " "
												+ ChatColor.translateAlternateColorCodes('&',
														getConfig().getString("Messages.ToggleEnabled")));
							} else if (cbToggle.get(p)) {
								// Same as the null case: store off, persist it and despawn the
								// current bubble.
								cbToggle.put(p, false);
								getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
								saveConfig();
								reloadConfig();
								if (chatbubbles.get(p) != null) {
									chatbubbles.get(p).remove();
									chatbubbles.remove(p);
								}

								p.sendMessage(
										ChatColor.translateAlternateColorCodes('&',
												getConfig().getString("Messages.ChatBubbles")) + " "
												+ ChatColor.translateAlternateColorCodes('&',
														getConfig().getString("Messages.ToggleDisabled")));
							}
						}
					} else if (args[0].equalsIgnoreCase("reload")) {
						if (p.hasPermission("chatbubbles.reload")) {
							// Re-reads the config file; message texts and bubble properties
							// update, but the MySQL settings held in fields do not.
							reloadConfig();
							p.sendMessage(
									ChatColor.translateAlternateColorCodes('&',
											getConfig().getString("Messages.ChatBubbles")) + " "
											+ ChatColor.translateAlternateColorCodes('&',
													getConfig().getString("Messages.ConfigReloaded")));
						}

					}
				}
			}
		} else {
			sender.sendMessage(ChatColor.RED + "This command can only be used as player!");
		}
		return true;

	}

	@EventHandler
	public void teleport(PlayerTeleportEvent e) {

		// A teleport drops the bubble instead of carrying it along; the player's next message
		// makes a new one.
		if (chatbubbles.get(e.getPlayer()) != null) {
			chatbubbles.get(e.getPlayer()).remove();
			chatbubbles.remove(e.getPlayer());
		}

	}

	@EventHandler
	public void chat(PlayerChatEvent e) {
		Player p = e.getPlayer();

		// Needs both the permission and an enabled toggle; spectators never get a bubble.
		if (p.hasPermission("chatbubbles.chat") && cbToggle.get(p)) {
			if (p.getGameMode() != GameMode.SPECTATOR) {

				String format;
				if (chatbubbles.get(p) != null) {
					chatbubbles.get(p).remove();
					chatbubbles.remove(p);
				}

				format = getConfig().getString("BubbleProperties.Format");

				// Placeholders are filled before colour codes: a format of "&e%player%: %msg%" for
				// Steve saying "hi" becomes "&eSteve: hi", and the & code is then turned into a
				// colour.
				format = format.replace("%player%", p.getName());
				// %playerdisplay% uses the custom name when one is set and falls back to the
				// account name.
				if(p.getCustomName() != null) {
					format = format.replace("%playerdisplay%", p.getCustomName());
				} else {
					format = format.replace("%playerdisplay%", p.getName());
				}
				format = format.replace("%msg%", e.getMessage());
				format = ChatColor.translateAlternateColorCodes('&', format);
				ArmorStand bubble = p.getLocation().getWorld().spawn(p.getLocation(), ArmorStand.class);
				// With Higher false the stand is made small, which lowers where its name floats.
				if (!getConfig().getBoolean("BubbleProperties.Higher")) {
					bubble.setSmall(true);
				}
				// The stand body is hidden and does not fall, so only the custom name is seen
				// above the player.
				bubble.setVisible(false);
				bubble.setGravity(false);
				bubble.setCustomNameVisible(true);

				bubble.setCustomName(format);
				p.setPassenger(bubble);

				chatbubbles.put(p, bubble);

				// The older timer is cancelled first because AutoClear removes whatever bubble is
				// current. With a 5 second timer and messages at 0 s and 3 s, the second bubble
				// lasts until 8 s instead of vanishing at 5 s.
				if (getConfig().getBoolean("BubbleProperties.AutoDelete")) {
					if (cbTimer.get(p) == null) {
						cbTimer.put(p, new AutoClear(chatbubbles, p,  this));
					} else {
						cbTimer.get(p).cancel();
						cbTimer.remove(p);

						cbTimer.put(p, new AutoClear(chatbubbles, p, this));
					}
				}

				if (getConfig().getBoolean("BubbleProperties.SoundEnabled")) {
					// The sound name must match a Sound constant exactly, and volume and pitch are
					// read as whole numbers.
					p.getWorld().playSound(p.getLocation(),
							Sound.valueOf(getConfig().getString("BubbleProperties.Sound")),
							getConfig().getInt("BubbleProperties.SoundVolume"),
							getConfig().getInt("BubbleProperties.SoundPitch"));
				}
				if(getConfig().getBoolean("BubbleProperties.ParticlesEnabled")) {
					if(p.hasPermission("chatbubbles.particles")) {
						// The effect name, offsets, speed and amount come from the config, and the
						// particles are centred one block above the player's feet.
						ParticleEffect.valueOf(getConfig().getString("BubbleProperties.Particle")).display
						((float)getConfig().getDouble("BubbleProperties.ParticleOffsetX"),
								(float)getConfig().getDouble("BubbleProperties.ParticleOffsetY"),
								(float)getConfig().getDouble("BubbleProperties.ParticleOffsetZ"),
								(float)getConfig().getDouble("BubbleProperties.ParticleSpeed"),
								getConfig().getInt("BubbleProperties.ParticleAmount"),
								new Location(p.getWorld(), p.getLocation().getX(), p.getLocation().getY() + 1, p.getLocation().getZ()),
								100);
					}
				}

			}
		}
	}

	@EventHandler
	public void join(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		// MySQL is used only when it is enabled and the connection opened at startup; otherwise
		// the config entries are used.
		if (getConfig().getBoolean("MySQL.enabled") && connected) {
			// With no row for the player, or when the query fails, bubbles default to on.
			cbToggle.put(p, true);
			// Try-with-resources closes the statement, and with it its result set, even when the
			// query fails.
			try (Statement statement = c.createStatement()) {
				ResultSet res = statement
						.executeQuery("SELECT * FROM chatbubbleData WHERE uuid = '" + p.getUniqueId().toString() + "';");

				// The unique uuid means at most one row matches; the stored 1 or 0 is read back as
				// a boolean.
				if (res.next()) {
					if (res.getString("uuid") != null) {
						cbToggle.put(p, res.getBoolean("toggle"));
					}

				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

		} else {
			if (!getConfig().contains("ToggleData." + p.getUniqueId().toString())) {
				cbToggle.put(p, true);

			} else {
				cbToggle.put(p, getConfig().getBoolean("ToggleData." + p.getUniqueId().toString()));
			}
		}
	}

	@EventHandler
	public void leave(PlayerQuitEvent e) {

		Player p = e.getPlayer();
		// Without MySQL the preference is written under ToggleData.<uuid> and saved to disk.
		if (!getConfig().getBoolean("MySQL.enabled") || !connected) {
			getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
			this.saveConfig();
			reloadConfig();
		} else {
			try (Statement statement = c.createStatement()) {
				// An upsert: for a player with bubbles on it sends VALUES ('<uuid>', '1') and, if
				// the row exists, UPDATE toggle = '1'.
				String query = "INSERT INTO chatbubbleData (uuid, toggle) VALUES ('" + p.getUniqueId().toString()
						+ "', '" + intFromBool(cbToggle.get(p)) + "')" + " ON DUPLICATE KEY UPDATE " + "toggle = '"
						+ intFromBool(cbToggle.get(p)) + "';";
				statement.execute(query);
			} catch (SQLException e1) {
				e1.printStackTrace();

			}
		}
		if (chatbubbles.get(p) != null) {
			chatbubbles.get(p).remove();
			chatbubbles.remove(p);
		}
		// Dropping the entries means a rejoin loads the preference from storage again.
		cbToggle.remove(p);
		cbTimer.remove(p);
	}

	/**
	 * Turns the toggle into the 1 or 0 written into the SQL text.
	 */
	int intFromBool(boolean bool) {
		if (bool) {
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Only 1 maps to true; 0 and every other value give false.
	 */
	boolean boolFromInt(int i) {
		if (i == 1) {
			return true;
		} else if (i == 0) {
			return false;
		}
		return false;

	}

	/**
	 * Persists the preference and despawns the bubble like leave, but leaves the cbToggle and
	 * cbTimer entries in place.
	 */
	@EventHandler
	public void kick(PlayerKickEvent e) {
		Player p = e.getPlayer();
		if (!getConfig().getBoolean("MySQL.enabled") || !connected) {
			getConfig().set("ToggleData." + p.getUniqueId().toString(), cbToggle.get(p));
			this.saveConfig();
			reloadConfig();
		} else {
			try (Statement statement = c.createStatement()) {
				String query = "INSERT INTO chatbubbleData (uuid, toggle) VALUES ('" + p.getUniqueId().toString()
						+ "', '" + intFromBool(cbToggle.get(p)) + "')" + " ON DUPLICATE KEY UPDATE " + "toggle = '"
						+ intFromBool(cbToggle.get(p)) + "';";
				statement.execute(query);
			} catch (SQLException e1) {
				e1.printStackTrace();

			}
		}
		if (chatbubbles.get(p) != null) {
			chatbubbles.get(p).remove();
			chatbubbles.remove(p);
		}

	}

	@EventHandler
	public void attack(EntityDamageByEntityEvent e) {

		// Hitting any armor stand, not only a bubble, despawns the attacker's own bubble.
		if (e.getDamager() instanceof Player) {
			if (e.getEntityType() == EntityType.ARMOR_STAND) {

				if (chatbubbles.get(e.getDamager()) != null) {
					chatbubbles.get(e.getDamager()).remove();
					chatbubbles.remove(e.getDamager());
				}

			}
		}
	}

	@EventHandler
	public void rightclick(PlayerInteractAtEntityEvent e) {
		// Right-clicking any armor stand despawns the clicking player's bubble.
		if (e.getRightClicked() instanceof ArmorStand) {
			if (chatbubbles.get(e.getPlayer()) != null) {
				chatbubbles.get(e.getPlayer()).remove();
				chatbubbles.remove(e.getPlayer());
			}
		}
	}

	/**
	 * Removes the bubble after the configured delay like AutoClear. The task is not stored,
	 * though, so a later message cannot cancel it.
	 */
	void autoClear(Player p) {

		new BukkitRunnable() {

			@Override
			public void run() {
				if (chatbubbles.get(p) != null) {
					chatbubbles.get(p).remove();
					chatbubbles.remove(p);
				}

			}
		}.runTaskLater(this, getConfig().getLong("BubbleProperties.AutoDeleteTimer") * 20);

	}

}
