// Stand-in for the first hologram library (not the real one).
package de.inventivegames.hologram;

import org.bukkit.Location;

public class HologramAPI {
	public static Hologram createHologram(Location location, String text) {
		return new Hologram(location, text);
	}
}
