// Stand-in for the first hologram library (not the real one): the text is the name of an invisible,
// gravity-less armor stand.
package de.inventivegames.hologram;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

public class Hologram {
	private final String text;
	private Location location;
	private Entity attachedTo;
	private ArmorStand stand;

	Hologram(Location location, String text) {
		this.location = location.clone();
		this.text = text;
	}

	/** Attached, the text rides the entity from the next spawn on. */
	public void setAttachedTo(Entity entity) {
		attachedTo = entity;
	}

	public void spawn() {
		stand = location.getWorld().spawn(location, ArmorStand.class);
		stand.setVisible(false);
		stand.setGravity(false);
		stand.setCustomName(text);
		stand.setCustomNameVisible(true);
		if (attachedTo != null)
			attachedTo.setPassenger(stand);
	}

	public void move(Location location) {
		this.location = location.clone();
		if (stand != null)
			stand.teleport(location);
	}

	public void despawn() {
		if (stand != null)
			stand.remove();
		stand = null;
	}
}
