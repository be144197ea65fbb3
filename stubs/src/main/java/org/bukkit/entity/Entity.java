// Stand-in for the Bukkit API (not the real one): a passenger stands where its vehicle stands.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
	private final EntityType type;
	private Location location;
	private String customName;
	private Entity passenger, vehicle;

	public Entity(EntityType type, Location location) {
		this.type = type;
		this.location = location.clone();
	}

	public Location getLocation() {
		return vehicle != null ? vehicle.getLocation() : location.clone();
	}

	public World getWorld() {
		return getLocation().getWorld();
	}

	public EntityType getType() {
		return type;
	}

	/**
	 * Returns nothing here, unlike Bukkit's boolean teleport; a passenger still reports its
	 * vehicle's location afterwards.
	 */
	public void teleport(Location location) {
		this.location = location.clone();
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String name) {
		customName = name;
	}

	/** Names are always drawn here. */
	public void setCustomNameVisible(boolean visible) {
	}

	public Entity getPassenger() {
		return passenger;
	}

	public Entity getVehicle() {
		return vehicle;
	}

	public void setPassenger(Entity entity) {
		if (passenger != null)
			passenger.vehicle = null;
		if (entity != null && entity.vehicle != null)
			entity.vehicle.passenger = null;
		passenger = entity;
		if (entity != null)
			entity.vehicle = this;
	}

	public void remove() {
		setPassenger(null);
		if (vehicle != null)
			vehicle.setPassenger(null);
		location.getWorld().getEntities().remove(this);
	}
}
