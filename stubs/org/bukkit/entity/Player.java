// Stand-in for the Bukkit API (no registry here serves it): a player on the console server.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final Server server;

	public Player(String name, Server server) {
		this.name = name;
		this.server = server;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String node) {
		return server.holds(name, node);
	}

	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}
}
