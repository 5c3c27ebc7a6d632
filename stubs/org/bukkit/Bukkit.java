/* Stand-in for the Paper API, which no registry serves: creates inventories. */
package org.bukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private Bukkit() {
    }

    /**
     * No size check here; Bukkit throws IllegalArgumentException unless size is a multiple of 9.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, InventoryType.CHEST, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    public static Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) {
        return new Inventory(owner, type, type.defaultSize(), title);
    }

    public static Inventory createInventory(InventoryHolder owner, int size) {
        return new Inventory(owner, InventoryType.CHEST, size, Component.text("Chest"));
    }
}
