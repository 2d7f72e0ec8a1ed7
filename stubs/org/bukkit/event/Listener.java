// Stand-in for the Bukkit API (no registry here serves it): marks a class that handles events.
package org.bukkit.event;

public interface Listener {
}
