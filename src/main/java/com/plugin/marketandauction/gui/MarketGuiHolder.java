/*
 * Holds per-screen state for a 54-slot chest inventory that it creates with itself as the holder,
 * so an open inventory can be mapped back to its screen type, currency and page. GuiManager fills
 * entryIds with slot-to-id pairs for the entries it places. The confirmation fields keep at most
 * one pending listing id and action, and each setConfirmation call overwrites them.
 */
package com.plugin.marketandauction.gui;

import com.plugin.marketandauction.model.CurrencyType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MarketGuiHolder implements InventoryHolder {
    private final ScreenType screen;
    private final CurrencyType currency;
    private final int page;
    private final Inventory inventory;
    /**
     * The live map is returned by entryIds(), and callers add to it directly.
     */
    private final Map<Integer, String> entryIds = new HashMap<>();
    /**
     * Stays null until the first confirmation is shown on this screen.
     */
    private String confirmationId;
    private ConfirmAction confirmationAction;

    public MarketGuiHolder(ScreenType screen, CurrencyType currency, int page, String title) {
        this.screen = screen;
        this.currency = currency;
        this.page = page;
        // The holder passes itself during construction, so the inventory and its holder are
        // created together, and 54 slots make six rows.
        this.inventory = Bukkit.createInventory(this, 54, title);
    }

    public ScreenType screen() {
        return screen;
    }

    public CurrencyType currency() {
        return currency;
    }

    public int page() {
        return page;
    }

    public Map<Integer, String> entryIds() {
        return entryIds;
    }

    public String confirmationId() {
        return confirmationId;
    }

    public ConfirmAction confirmationAction() {
        return confirmationAction;
    }

    public void setConfirmation(String id, ConfirmAction action) {
        this.confirmationId = id;
        this.confirmationAction = action;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
