// Stand-in for the Bukkit API (no registry here serves it): the 16 chat colours, in the order of
// their chat codes 0 to f; each prints as its code.
package org.bukkit;

public enum ChatColor {
	BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
	DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

	@Override
	public String toString() {
		return "\u00a7" + Integer.toHexString(ordinal());
	}
}
