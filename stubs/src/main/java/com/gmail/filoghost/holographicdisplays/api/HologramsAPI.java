// Stand-in for the second hologram library (not the real one).
package com.gmail.filoghost.holographicdisplays.api;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class HologramsAPI {
	public static Hologram createHologram(Plugin plugin, Location location) {
		return new Hologram(location);
	}
}
