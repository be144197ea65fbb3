// Stand-in for the Bukkit API (not the real one): a few of the sounds.
package org.bukkit;

public enum Sound {
	ENTITY_ITEM_PICKUP, ENTITY_CHICKEN_EGG, BLOCK_NOTE_BLOCK_PLING
}
