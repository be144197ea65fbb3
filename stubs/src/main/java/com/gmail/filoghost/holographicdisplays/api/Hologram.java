// Stand-in for the second hologram library (not the real one): each line is the name of an invisible,
// gravity-less armor stand, a quarter block under the line before it.
package com.gmail.filoghost.holographicdisplays.api;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

public class Hologram {
	private final Location location;
	private final List<ArmorStand> lines = new ArrayList<>();

	Hologram(Location location) {
		this.location = location.clone();
	}

	public void appendTextLine(String text) {
		Location at = location.clone();
		at.setY(at.getY() - 0.25 * lines.size());
		ArmorStand line = at.getWorld().spawn(at, ArmorStand.class);
		line.setVisible(false);
		line.setGravity(false);
		line.setCustomName(text);
		line.setCustomNameVisible(true);
		lines.add(line);
	}

	public void delete() {
		lines.forEach(ArmorStand::remove);
		lines.clear();
	}
}
