/*
 * Stand-in for the Paper API, which no registry serves: a player of the stand-in server, who has
 * every permission until one is taken away, and whose messages the console prints.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.view.AnvilView;

public class Player implements HumanEntity, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Consumer<Component> messages;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> deniedPermissions = new HashSet<>();
    private InventoryView openView;

    public Player(String name, Consumer<Component> messages) {
        this.name = name;
        this.uniqueId = uuidOf(name);
        this.messages = messages;
    }

    /** The UUID comes from the name, so the same name is always the same player. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean hasPermission(String permission) {
        return !deniedPermissions.contains(permission);
    }

    public void setPermission(String permission, boolean granted) {
        if (granted) deniedPermissions.remove(permission);
        else deniedPermissions.add(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.accept(message);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        openView = top.getType() == InventoryType.ANVIL ? new AnvilView(top, this) : new InventoryView(top, this);
        return openView;
    }

    /** Null while no inventory is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    public void closeInventory() {
        openView = null;
    }
}
