/* Stand-in for the Paper API, which no registry serves: whoever clicks in an inventory. */
package org.bukkit.entity;

public interface HumanEntity {
}
