/*
 * Inventory holder that tags the anvil used to type an auction bid. It carries the listing id,
 * currency and page that the listener needs to validate the bid and reopen the listing page
 * afterwards. The inventory is attached once through bind after it is created with this holder.
 * Until then getInventory returns null.
 */
package com.plugin.marketandauction.gui;

import com.plugin.marketandauction.model.CurrencyType;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class BidAnvilHolder implements InventoryHolder {
    private final String listingId;
    private final CurrencyType currency;
    private final int returnPage;
    private Inventory inventory;

    public BidAnvilHolder(String listingId, CurrencyType currency, int returnPage) {
        this.listingId = listingId;
        this.currency = currency;
        this.returnPage = returnPage;
    }

    public String listingId() {
        return listingId;
    }

    public CurrencyType currency() {
        return currency;
    }

    public int returnPage() {
        return returnPage;
    }

    public void bind(Inventory inventory) {
        if (this.inventory != null) {
            throw new IllegalStateException("Bid anvil inventory is already bound");
        }
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
