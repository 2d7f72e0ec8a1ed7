package me.alsavel.westwit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Shows a joining player the tweets of the configured account when "Config.onPlayerJoin" is true.
 */
public class WesTwitPlayerListener implements Listener {
	private WesTwit plugin;
	
	public WesTwitPlayerListener(WesTwit plugin) {
		this.plugin = plugin;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		if (plugin.getConfig().getBoolean("Config.onPlayerJoin")) {
			plugin.getTweet(Integer.toString(plugin.getConfig().getInt("Config.count")), event.getPlayer().getName(), "player");
		}
	}
}
