// Stand-in for the Bukkit API (not the real one): what a player is sent or shown is printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
	private final String name;
	public boolean op;
	public GameMode gameMode = GameMode.SURVIVAL;
	/** Set by the host; a permission not in here takes its default from plugin.yml. */
	public final Map<String, Boolean> permissions = new HashMap<>();

	public Player(String name, Location location) {
		super(EntityType.PLAYER, location);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The same for a name at every join, as on a server in offline mode. */
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getDisplayName() {
		return name;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public boolean hasPermission(String permission) {
		return permissions.getOrDefault(permission, Bukkit.getServer().permissionDefault(permission, op));
	}

	@Override
	public void sendMessage(String message) {
		Bukkit.getServer().out.println("[to " + name + "] " + message);
	}

	public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double speed) {
		Bukkit.getServer().out.println("[to " + name + "] " + count + " " + particle + " at " + location + " offset "
				+ offsetX + " " + offsetY + " " + offsetZ + " speed " + speed);
	}

	@Override
	public String toString() {
		return name;
	}
}
