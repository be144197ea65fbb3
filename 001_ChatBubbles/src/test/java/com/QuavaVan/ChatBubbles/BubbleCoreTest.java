/*
 * Each test builds a fresh Server over a temporary folder, loads the plug-in from target/classes
 * and feeds it console actions through run. It then checks three things: the text the server
 * printed, gathered in out and read back by said; the config.yml the plug-in wrote; and the armor
 * stands listed by server.stands(). No state carries from test to test, because start replaces
 * server and core. The MySQL test also needs a database that the MySQL class can reach.
 */
package com.QuavaVan.ChatBubbles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server with the console's actions. */
class BubbleCoreTest {
	@TempDir
	File dir;
	Server server;
	BubbleCore core;
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * A null config leaves the folder empty, so the plug-in writes its defaults; otherwise the
	 * given YAML is placed at plugins/ChatBubbles/config.yml before load, which is the data folder
	 * the server derives from plugin.yml's name.
	 */
	void start(String config) throws Exception {
		server = new Server(dir);
		// Autoflush and UTF-8 let said() read back the § colour codes intact and up to date.
		server.out = new PrintStream(out, true, StandardCharsets.UTF_8);
		if (config != null)
			Files.writeString(Files.createDirectories(dir.toPath().resolve("plugins/ChatBubbles")).resolve("config.yml"), config);
		// The cast gives the tests access to core.c and getConfig on the enabled plug-in.
		core = (BubbleCore) server.load(new File("target/classes"));
	}

	void run(String... lines) {
		for (String line : lines)
			server.run(line);
	}

	String said() {
		return out.toString(StandardCharsets.UTF_8);
	}

	Path config() {
		return dir.toPath().resolve("plugins/ChatBubbles/config.yml");
	}

	Player player(String name) {
		// Throws NoSuchElementException when no online player has the name, for example after a
		// quit or kick.
		return server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().get();
	}

	@Test
	void enableWritesDefaultsAndTheCommandAnswers() throws Exception {
		start(null);
		assertTrue(Files.readString(config()).contains("AutoDeleteTimer: 5"));
		run("join Al", "cmd Al cb", "console cb toggle");
		// startsWith shows that the enable message is the first thing printed.
		assertTrue(said().startsWith("[to console] §bChatBubbles has been enabled!"));
		assertTrue(said().contains("[to Al] §8[§bChatBubbles§8] §6ChatBubbles Help Menu"));
		// The console's toggle must be refused, since only players can toggle.
		assertTrue(said().contains("[to console] §cThis command can only be used as player!"));
	}

	@Test
	void toggleIsSavedAndKeptAcrossARejoin() throws Exception {
		start(null);
		run("join Al", "chat Al hi", "cmd Al cb toggle");
		String uuid = player("Al").getUniqueId().toString();
		// Al's earlier hi bubble must disappear when he toggles off, and the choice is stored in
		// config.yml under his UUID.
		assertTrue(said().contains("[to Al] §8[§bChatBubbles§8] §cChat bubbles are off."));
		assertTrue(Files.readString(config()).contains(uuid + ": false"));
		assertEquals("", server.stands());
		// After rejoining, Al's chat still makes no bubble, while Bo's makes the one and only
		// stand.
		run("quit Al", "join Al", "chat Al hidden", "join Bo", "chat Bo shown");
		assertTrue(server.stands().startsWith("stand \"§bBo§f: shown\""));
		assertEquals(1, server.stands().lines().count());
		// A kick must keep the toggle just as a quit does, so the file reads true afterwards.
		run("cmd Al cb toggle", "kick Al");
		assertTrue(said().contains("§aChat bubbles are on."));
		assertTrue(Files.readString(config()).contains(uuid + ": true"));
	}

	@Test
	void reloadReadsTheEditedConfig() throws Exception {
		start(null);
		// Swapping the default format '&b%playerdisplay%&f: %msg%' for '<%player%> %msg%' turns
		// Al's hi into <Al> hi once reloaded. Al is made op first, because the server grants a
		// permission whose plugin.yml default is neither true nor false only to operators.
		Files.writeString(config(), Files.readString(config()).replace("'&b%playerdisplay%&f: %msg%'", "'<%player%> %msg%'"));
		run("join Al", "op Al", "cmd Al cb reload", "chat Al hi");
		assertTrue(said().contains("[to Al] §8[§bChatBubbles§8] §aThe config has been reloaded."));
		assertTrue(server.stands().startsWith("stand \"<Al> hi\""));
	}

	@Test
	void chatShowsOneBubbleAboveThePlayerOnlyWhenAllowed() throws Exception {
		start(null);
		run("join Al", "chat Al hi", "chat Al it costs $5");
		// Al's second chat replaces the first, so one stand remains. The bubble is at 69.5, which
		// is 5.5 above the join point (0, 64, 0), and $5 must come through as typed rather than as
		// a replacement group.
		String bubble = "stand \"§bAl§f: it costs $5\" at (0.0, 69.5, 0.0) invisible\n";
		assertEquals(bubble, server.stands());
		run("join Sp", "mode Sp spectator", "chat Sp hi", "join No");
		player("No").permissions.put("chatbubbles.chat", false);
		run("chat No hi");
		// A spectator and a player denied chatbubbles.chat add no stand.
		assertEquals(bubble, server.stands());
		// Setting the value in memory is enough, because the next chat reads it, and the stand now
		// rides Al.
		core.getConfig().set("BubbleProperties.StickToHead", true);
		run("chat Al stuck");
		assertTrue(server.stands().endsWith("invisible on Al\n"));
		// A custom name takes the place of the name in %playerdisplay%, and its $1 must also stay
		// literal.
		player("Al").setCustomName("Al$1");
		run("chat Al named");
		assertTrue(server.stands().contains("stand \"§bAl$1§f: named\""));
	}

	@Test
	void theBubbleFollowsThePlayerAtTheConfiguredHeight() throws Exception {
		start(null);
		run("join Al", "chat Al hi", "move Al 10 70 -4");
		// After a move to y 70 the bubble sits at 73.0, which is 3 above the player.
		assertEquals("stand \"§bAl§f: hi\" at (10.0, 73.0, -4.0) invisible\n", server.stands());
	}

	@Test
	void bubblesGoAfterTheirTimeAndOnTeleportHitClickQuitKickAndStop() throws Exception {
		start(null);
		// Traced: two is said at tick 50, is still shown at tick 149 and is gone at tick 150, so a
		// bubble lasts 100 ticks from its chat. The timer that one started, due at tick 100, must
		// not remove two.
		run("join Al", "chat Al one", "tick 50", "chat Al two", "tick 99");
		assertTrue(server.stands().contains("two"));
		run("tick 1");
		assertEquals("", server.stands());
		run("join Bo", "chat Bo mine");
		String other = server.stands();
		// Each action must remove only Al's bubble and leave Bo's exactly as it was.
		for (String action : new String[] { "teleport Al 0 64 0", "hit Al", "click Al", "kick Al", "quit Al" }) {
			// Al was kicked in the step before, so he has to join again before he can quit.
			if (action.equals("quit Al"))
				run("join Al");
			run("chat Al hi", action);
			assertEquals(other, server.stands(), action);
		}
		// stop disables the plug-in, which must remove every bubble still shown.
		run("stop");
		assertEquals("", server.stands());
	}

	@Test
	void chatPlaysTheSoundAndShowsParticlesToPlayersNearby() throws Exception {
		start(null);
		run("join Al", "join Far", "move Far 101 64 0", "chat Al hi");
		// The sound plays at Al's feet and the particles appear 1 block above him; Far, about 101
		// blocks away, sees none.
		assertTrue(said().contains("sound ENTITY_ITEM_PICKUP at (0.0, 64.0, 0.0) volume 1.0 pitch 1.0"));
		assertTrue(said().contains("[to Al] 10 NOTE at (0.0, 65.0, 0.0) offset 0.5 0.5 0.5"));
		assertFalse(said().contains("[to Far] 10 NOTE"));
		out.reset();
		// Denying both permissions must silence both the sound and the particles.
		player("Al").permissions.put("chatbubbles.sound", false);
		player("Al").permissions.put("chatbubbles.particles", false);
		run("chat Al again");
		assertFalse(said().contains("sound") || said().contains("NOTE"));
	}

	@Test
	void mySqlKeepsOneRowOfTheToggleForEachPlayer() throws Exception {
		// Only MySQL.enabled is given, so every other MySQL value comes from the plug-in's
		// defaults.
		start("MySQL:\n  enabled: true\n");
		String name = "P" + System.nanoTime();
		run("join " + name, "chat " + name + " first");
		String uuid = player(name).getUniqueId().toString();
		assertTrue(server.stands().contains("first"));
		// There is no row before the toggle; one appears after the toggle and quit.
		assertEquals(List.of(), rows(uuid));
		run("cmd " + name + " cb toggle", "quit " + name);
		assertEquals(List.of(false), rows(uuid));
		run("join " + name, "chat " + name + " hidden");
		assertEquals("", server.stands());
		run("cmd " + name + " cb toggle", "kick " + name);
		// There is still a single row after the second save, so the row is updated rather than
		// added again.
		assertEquals(List.of(true), rows(uuid));
	}

	/**
	 * Queries through the plug-in's own connection, core.c, and collects every row so that a
	 * duplicate for the uuid would show.
	 */
	List<Boolean> rows(String uuid) throws Exception {
		PreparedStatement query = core.c.prepareStatement("SELECT toggle FROM chatbubbleData WHERE uuid = ?");
		query.setString(1, uuid);
		List<Boolean> toggles = new ArrayList<>();
		for (ResultSet rows = query.executeQuery(); rows.next();)
			toggles.add(rows.getBoolean(1));
		return toggles;
	}
}
