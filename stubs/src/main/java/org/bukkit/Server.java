// Stand-in for the Minecraft server (not the real one): it loads one plug-in, delivers its events, runs its
// tasks and commands, and reads the console's actions, one a line, from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public PrintStream out = System.out;
	public final World world = new World("world");
	/** The loaded plug-in's data folder, plugins/NAME/ below the server's folder. */
	public File dataFolder;
	private final File folder;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = message -> out.println("[to console] " + message);
	private Map<String, Object> description;
	private JavaPlugin plugin;

	public Server(File folder) {
		this.folder = folder;
		Bukkit.server = this;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/** Loads the plug-in in a jar, or a folder of classes, named by its plugin.yml, and enables it. */
	public JavaPlugin load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		dataFolder = new File(folder, "plugins/" + description.get("name"));
		plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getConstructor().newInstance();
		// Only onEnable is called, whereas Bukkit calls onLoad before it.
		plugin.onEnable();
		return plugin;
	}

	/** A permission's default in plugin.yml: true for everyone, false for nobody, else operators only. */
	public boolean permissionDefault(String permission, boolean op) {
		Map<?, ?> declared = (Map<?, ?>) ((Map<?, ?>) description.getOrDefault("permissions", Map.of())).get(permission);
		Object value = declared == null ? null : declared.get("default");
		// A default of "not op" grants operators here, unlike Bukkit, where it grants only
		// non-operators.
		return Boolean.TRUE.equals(value) || !Boolean.FALSE.equals(value) && op;
	}

	private void command(CommandSender sender, String[] words) {
		for (Map.Entry<?, ?> command : ((Map<?, ?>) description.get("commands")).entrySet()) {
			String name = command.getKey().toString();
			List<?> aliases = (List<?>) ((Map<?, ?>) command.getValue()).get("aliases");
			if (name.equalsIgnoreCase(words[0]) || aliases != null && aliases.contains(words[0].toLowerCase())) {
				// The returned boolean is ignored, whereas Bukkit sends the command's usage
				// message when onCommand returns false.
				plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		out.println("Unknown command: " + words[0]);
	}

	private Location at(String[] words) {
		return new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
	}

	/** Carries out one console action; see the README for the list. */
	public void run(String line) {
		String[] words = line.trim().split(" +");
		Player p = words.length > 1 ? players.get(words[1]) : null;
		switch (words[0]) {
		case "join" -> {
			p = new Player(words[1], new Location(world, 0, 64, 0));
			players.put(words[1], p);
			world.getEntities().add(p);
			pluginManager.callEvent(new PlayerJoinEvent(p));
		}
		case "op" -> p.op = true;
		case "perm" -> p.permissions.put(words[2], true);
		case "chat" -> pluginManager.callEvent(new PlayerChatEvent(p, line.trim().split(" +", 3)[2]));
		case "cmd" -> command(p, Arrays.copyOfRange(words, 2, words.length));
		case "console" -> command(console, Arrays.copyOfRange(words, 1, words.length));
		case "move" -> {
			// The player moves before PlayerMoveEvent is fired, unlike Bukkit, which fires the
			// event first and lets a listener cancel the move.
			p.teleport(at(words));
			pluginManager.callEvent(new PlayerMoveEvent(p));
		}
		case "teleport" -> {
			pluginManager.callEvent(new PlayerTeleportEvent(p));
			p.teleport(at(words));
		}
		case "mode" -> p.gameMode = GameMode.valueOf(words[2].toUpperCase());
		case "hit", "click" -> {
			Location from = p.getLocation();
			Entity stand = world.getEntities().stream().filter(e -> e instanceof ArmorStand)
					.min(Comparator.comparingDouble(e -> e.getLocation().distance(from))).orElse(null);
			if (stand == null)
				out.println("No armor stand to " + words[0]);
			else
				pluginManager.callEvent(words[0].equals("hit") ? new EntityDamageByEntityEvent(p, stand)
						: new PlayerInteractAtEntityEvent(p, stand));
		}
		case "tick" -> scheduler.tick(Integer.parseInt(words[1]));
		case "quit", "kick" -> {
			pluginManager.callEvent(words[0].equals("quit") ? new PlayerQuitEvent(p) : new PlayerKickEvent(p));
			players.remove(words[1]);
			p.remove();
		}
		// Only onDisable runs, whereas Bukkit also cancels a disabled plug-in's tasks and
		// unregisters its listeners.
		case "stop" -> plugin.onDisable();
		default -> out.println("Unknown action: " + line);
		}
	}

	/** The armor stands in the world, a line each. */
	public String stands() {
		StringBuilder text = new StringBuilder();
		for (Entity e : world.getEntities())
			if (e instanceof ArmorStand)
				text.append(e).append('\n');
		return text.toString();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		server.out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		do {
			line = in.readLine();
			if (line == null)
				line = "stop";
			try {
				server.run(line);
			} catch (RuntimeException e) {
				server.out.println("Could not do \"" + line + "\": " + e);
			}
			server.out.print(server.stands());
		} while (!line.trim().equals("stop"));
	}
}
