package com.QuavaVan.ChatBubbles;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * The particles that the config may name, each shown through Bukkit's particle of the same name.
 */
public enum ParticleEffect {
	HEART, NOTE, FLAME, CLOUD;

	/**
	 * Shows amount particles at center, spread by the offsets at the given speed, to each player in
	 * center's world within range blocks of it.
	 */
	public void display(float offsetX, float offsetY, float offsetZ, float speed, int amount, Location center, double range) {
		for (Player p : center.getWorld().getPlayers()) {
			if (p.getLocation().distance(center) <= range) {
				p.spawnParticle(Particle.valueOf(name()), center, amount, offsetX, offsetY, offsetZ, speed);
			}
		}
	}
}
