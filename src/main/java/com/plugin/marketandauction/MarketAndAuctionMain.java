/*
 * Plugin entry point: on enable it writes the default config, builds the store, the service, the
 * GUI manager and the command handler in that order, and gives the same handler to three commands
 * and to the event bus. It also registers the GUI listener and schedules periodic expiry of due
 * listings. On disable it saves the service state and drops the reference.
 */
package com.plugin.marketandauction;

import com.plugin.marketandauction.command.MarketCommand;
import com.plugin.marketandauction.gui.GuiListener;
import com.plugin.marketandauction.gui.GuiManager;
import com.plugin.marketandauction.service.EconomyBridge;
import com.plugin.marketandauction.service.MarketService;
import com.plugin.marketandauction.storage.MarketStore;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class MarketAndAuctionMain extends JavaPlugin {
    private MarketService service;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Together with saveConfig, this writes any default keys missing from an existing config
        // file back to disk.
        getConfig().options().copyDefaults(true);
        saveConfig();

        MarketStore store = new MarketStore(this);
        service = new MarketService(this, store, new EconomyBridge());
        GuiManager guiManager = new GuiManager(service);
        MarketCommand marketCommand = new MarketCommand(this, guiManager, service);

        registerCommand("marketandauction", marketCommand);
        registerCommand("market", marketCommand);
        registerCommand("auction", marketCommand);
        getServer().getPluginManager().registerEvents(marketCommand, this);
        getServer().getPluginManager().registerEvents(new GuiListener(guiManager, service), this);

        // The interval is floored at 10 seconds and converted to ticks at 20 per second, so a
        // configured 3 becomes 200 ticks and the default 60 becomes 1200.
        long checkSeconds = Math.max(10L, getConfig().getLong("expiry-check-seconds", 60L));
        getServer().getScheduler().runTaskTimer(this, service::expireDueListings, 20L, checkSeconds * 20L);
        // The timer's first run comes after a 20-tick delay, so this direct call expires anything
        // already overdue while the plugin enables.
        service.expireDueListings();
        getLogger().info("MarketAndAuction 0.1.2 enabled for Paper 1.21.11");
    }

    @Override
    public void onDisable() {
        if (service != null) {
            service.save();
            // Clearing the field means a second disable call does not save again.
            service = null;
        }
    }

    /**
     * Enabling fails with an exception if the command is not declared, rather than leaving it
     * without an executor.
     */
    private void registerCommand(String name, MarketCommand command) {
        PluginCommand pluginCommand = getCommand(name);
        if (pluginCommand == null) {
            throw new IllegalStateException("plugin.yml is missing command: " + name);
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);
    }
}
