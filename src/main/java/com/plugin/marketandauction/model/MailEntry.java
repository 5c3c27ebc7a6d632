/*
 * Record of an item waiting in a player's mailbox, with the item cloned on the way in and out so
 * the stored stack stays unshared.
 */
package com.plugin.marketandauction.model;

import org.bukkit.inventory.ItemStack;

public record MailEntry(String id, ItemStack item, String reason, long createdAt) {
    public MailEntry(String id, ItemStack item, String reason, long createdAt) {
        this.id = id;
        this.item = item.clone();
        this.reason = reason;
        this.createdAt = createdAt;
    }

    public ItemStack item() {
        return item.clone();
    }
}
