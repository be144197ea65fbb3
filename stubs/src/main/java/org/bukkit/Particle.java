// Stand-in for the Bukkit API (not the real one): a few of the particles.
package org.bukkit;

public enum Particle {
	HEART, NOTE, FLAME, CLOUD
}
