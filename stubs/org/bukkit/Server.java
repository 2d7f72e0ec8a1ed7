/*
 * Stand-in for a Bukkit server (no registry here serves one): a plain console host, not the real
 * server. It creates the plugin that plugin.yml on the classpath names, gives it the folder
 * plugins/NAME/ and enables it, then runs typed lines and scheduled sync tasks in turn on one main
 * thread (async tasks run on threads of their own):
 *   westwit count 3   a command as the console (a leading / may be typed)
 *   join NAME         a player joins (PlayerJoinEvent)
 *   op NAME           makes that player op
 *   NAME: tweets      a command as that player
 *   stop              disables the plugin and ends
 * A player holds a permission node when op, or when plugin.yml gives the node default true.
 * Console messages print as they are, a player's as "[NAME] text".
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
	// Async tasks broadcast while the main thread lets players join.
	private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> ops = new HashSet<>();
	private final Set<String> defaultNodes = new HashSet<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final PrintStream out;
	private final CommandSender console;
	private final JavaPlugin plugin;

	/** Loads and enables the plugin, its folder under pluginsFolder; messages go to out. */
	@SuppressWarnings("unchecked")
	public Server(File pluginsFolder, PrintStream out) throws Exception {
		this.out = out;
		console = out::println;
		Bukkit.setServer(this);
		Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		((Map<String, Map<String, Object>>) yml.get("commands")).forEach((name, command) -> commands.put(name, new Command(name, (String) command.get("usage"))));
		((Map<String, Map<String, Object>>) yml.get("permissions")).forEach((node, permission) -> {
			if (Boolean.TRUE.equals(permission.get("default"))) {
				defaultNodes.add(node);
			}
		});
		String name = (String) yml.get("name");
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(pluginsFolder, name));
		onMainThread(() -> {
			plugin.onEnable();
			return null;
		});
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public void broadcastMessage(String message) {
		synchronized (players) {
			for (Player player : players.values()) {
				player.sendMessage(message);
			}
		}
		console.sendMessage(message);
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public boolean holds(String playerName, String node) {
		return ops.contains(playerName) || defaultNodes.contains(node);
	}

	public void print(String text) {
		out.println(text);
	}

	/** Runs one typed line on the main thread and waits for it; false once it has stopped. */
	public boolean run(String line) throws InterruptedException {
		String[] words = line.trim().split("\\s+", 2);
		if (line.trim().equals("stop")) {
			onMainThread(() -> {
				plugin.onDisable();
				return null;
			});
			mainThread.shutdown();
			return false;
		}
		onMainThread(() -> {
			if (words.length == 2 && words[0].equals("join")) {
				Player player = new Player(words[1], this);
				players.put(words[1], player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			} else if (words.length == 2 && words[0].equals("op")) {
				ops.add(words[1]);
				out.println(words[1] + " is now op.");
			} else if (words.length == 2 && words[0].endsWith(":")) {
				Player player = players.get(words[0].substring(0, words[0].length() - 1));
				if (player == null) {
					out.println("No player " + words[0] + " is online.");
				} else {
					dispatch(player, words[1]);
				}
			} else {
				dispatch(console, line);
			}
			return null;
		});
		return true;
	}

	/** Runs a command; when the plugin returns false, the sender is shown the command's usage. */
	private void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
	}

	private void onMainThread(Callable<Object> task) throws InterruptedException {
		try {
			mainThread.submit(task).get();
		} catch (ExecutionException e) {
			e.getCause().printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server(new File("plugins"), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
		} while (server.run(line == null ? "stop" : line));
	}
}
