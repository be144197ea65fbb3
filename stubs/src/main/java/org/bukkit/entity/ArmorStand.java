// Stand-in for the Bukkit API (not the real one).
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
	/**
	 * Only printed by toString here; a real stand changes in the world.
	 */
	private boolean small, visible = true;

	public ArmorStand(Location location) {
		super(EntityType.ARMOR_STAND, location);
	}

	public void setSmall(boolean small) {
		this.small = small;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Nothing falls here. */
	public void setGravity(boolean gravity) {
	}

	@Override
	public String toString() {
		return "stand \"" + getCustomName() + "\" at " + getLocation() + (small ? " small" : "")
				+ (visible ? "" : " invisible") + (getVehicle() == null ? "" : " on " + getVehicle());
	}
}
