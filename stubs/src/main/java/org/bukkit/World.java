// Stand-in for the Bukkit API (not the real one): a world is the list of its entities; sounds are printed.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {
	private final String name;
	private final List<Entity> entities = new ArrayList<>();

	public World(String name) {
		this.name = name;
	}

	public UUID getUID() {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}

	public List<Entity> getEntities() {
		return entities;
	}

	public List<Player> getPlayers() {
		List<Player> players = new ArrayList<>();
		for (Entity e : entities)
			if (e instanceof Player p)
				players.add(p);
		return players;
	}

	/** Only armor stands are spawned by the plug-ins. */
	public <T extends Entity> T spawn(Location location, Class<T> type) {
		T entity = type.cast(new ArmorStand(location));
		entities.add(entity);
		return entity;
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
		Bukkit.getServer().out.println("sound " + sound + " at " + location + " volume " + volume + " pitch " + pitch);
	}
}
