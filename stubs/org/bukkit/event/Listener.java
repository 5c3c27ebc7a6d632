/* Stand-in for the Paper API, which no registry serves. */
package org.bukkit.event;

public interface Listener {
}
