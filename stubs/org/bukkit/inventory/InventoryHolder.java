/* Stand-in for the Paper API, which no registry serves: the owner of an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
