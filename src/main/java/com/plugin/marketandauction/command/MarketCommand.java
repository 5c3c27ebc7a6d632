/*
 * Handles the three plugin commands for players: opening the main GUI, opening the mailbox, or
 * listing the held item through the service. When no price is given, it remembers a pending
 * listing per player UUID and treats that player's next chat message as the price. Chat arrives on
 * an async thread, so the handler cancels the message and hands the text to a main-thread task.
 * That task re-checks the pending entry before creating the listing. Tab completion suggests
 * subcommands and currency names.
 */
package com.plugin.marketandauction.command;

import com.plugin.marketandauction.MarketAndAuctionMain;
import com.plugin.marketandauction.gui.GuiManager;
import com.plugin.marketandauction.model.CurrencyType;
import com.plugin.marketandauction.model.ListingType;
import com.plugin.marketandauction.service.ActionResult;
import com.plugin.marketandauction.service.MarketService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.util.StringUtil;

public final class MarketCommand implements CommandExecutor, TabCompleter, Listener {
    /**
     * Only used for tab completion of the currency argument.
     */
    private static final List<String> CURRENCIES = List.of("coins", "point");

    private final MarketAndAuctionMain plugin;
    private final GuiManager gui;
    private final MarketService service;
    /**
     * A concurrent map because it is read from the async chat thread and written on the main
     * thread. An entry stays until a listing succeeds or the player types cancel.
     */
    private final Map<UUID, PendingListing> pendingListings = new ConcurrentHashMap<>();

    public MarketCommand(MarketAndAuctionMain plugin, GuiManager gui, MarketService service) {
        this.plugin = plugin;
        this.gui = gui;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (!player.hasPermission("marketandauction.use")) {
            player.sendMessage("§c你没有使用该功能的权限！");
            return true;
        }

        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("marketandauction")) {
            gui.openMain(player);
            return true;
        }

        // Needs exactly one argument, so "/market mailbox x" falls through to the usage text.
        if (name.equals("market") && args.length == 1 && args[0].equalsIgnoreCase("mailbox")) {
            gui.openMailbox(player, 0);
            return true;
        }

        // The length check guarantees that args[1] exists when handleAdd reads the currency.
        if ((name.equals("market") || name.equals("auction"))
                && args.length >= 2
                && args[0].equalsIgnoreCase("add")) {
            ListingType type = name.equals("market") ? ListingType.MARKET : ListingType.AUCTION;
            handleAdd(player, type, args);
            return true;
        }

        // Every other input shows usage and still returns true, so Bukkit prints no usage line of
        // its own.
        if (name.equals("market")) {
            player.sendMessage("§e/market mailbox §7- 打开交易邮箱");
            player.sendMessage("§e/market add <coins|point> [价格] §7- 上架手持物品");
        } else {
            player.sendMessage("§e/auction add <coins|point> [起拍价] §7- 上架手持物品");
        }
        return true;
    }

    private void handleAdd(Player player, ListingType type, String[] args) {
        if (!player.hasPermission("marketandauction.list")) {
            player.sendMessage("§c你没有上架物品的权限！");
            return;
        }

        CurrencyType currency = CurrencyType.from(args[1]);
        if (currency == null) {
            player.sendMessage("§c货币类型只能是 coins 或 point！");
            return;
        }

        // With a third argument the listing is created at once; any further arguments are ignored.
        if (args.length >= 3) {
            Long amount = parsePositiveLong(args[2]);
            if (amount == null) {
                player.sendMessage("§c价格必须是正整数！");
                return;
            }

            ActionResult result = service.createListing(player, type, currency, amount);
            player.sendMessage(result.message());
            // A listing made with a price ends any chat prompt still waiting.
            if (result.success()) {
                pendingListings.remove(player.getUniqueId());
            }
            return;
        }

        // A put replaces any earlier prompt for this player. The inventory is closed so the player
        // can type in chat.
        pendingListings.put(player.getUniqueId(), new PendingListing(type, currency));
        player.closeInventory();
        player.sendMessage("§e[上架物品] §f请在聊天栏输入" +
                (type == ListingType.MARKET ? "售价" : "起拍价") +
                "，或输入 §ccancel §f取消。");
    }

    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        PendingListing pending = pendingListings.get(event.getPlayer().getUniqueId());
        if (pending == null) return;

        // Cancelled so the typed price is not broadcast as a chat message.
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText()
                .serialize(event.message())
                .trim();
        // The input is captured now, and the listing work is deferred to the main thread where the
        // Bukkit player and inventory calls are made.
        plugin.getServer().getScheduler().runTask(plugin,
                () -> finishChatInput(event.getPlayer(), pending, input));
    }

    private void finishChatInput(Player player, PendingListing expected, String input) {
        PendingListing pending = pendingListings.get(player.getUniqueId());
        // Between the async capture and this task, the prompt may have been removed or replaced by
        // a new /market add. Input meant for the old prompt is then dropped.
        if (pending == null || !pending.equals(expected)) return;

        if (input.equalsIgnoreCase("cancel")) {
            pendingListings.remove(player.getUniqueId());
            player.sendMessage("§e已取消上架。");
            return;
        }

        // Invalid input keeps the prompt open so the player can try again.
        Long amount = parsePositiveLong(input);
        if (amount == null) {
            player.sendMessage("§c请输入正整数价格，或输入 cancel 取消。");
            return;
        }

        ActionResult result = service.createListing(player, pending.type(), pending.currency(), amount);
        player.sendMessage(result.message());
        // A failed listing leaves the prompt active for another attempt.
        if (result.success()) {
            pendingListings.remove(player.getUniqueId());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("marketandauction")) return List.of();
        if (args.length == 1) {
            List<String> values = name.equals("market")
                    ? List.of("add", "mailbox")
                    : List.of("add");
            return StringUtil.copyPartialMatches(args[0], values, new ArrayList<>());
        }
        // Both /market and /auction complete currencies after "add"; /marketandauction already
        // returned an empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            return StringUtil.copyPartialMatches(args[1], CURRENCIES, new ArrayList<>());
        }
        return List.of();
    }

    /**
     * Returns null for zero, negative, non-numeric or out-of-range text. For example, "0", "-5"
     * and "abc" all give null.
     */
    private Long parsePositiveLong(String value) {
        try {
            long parsed = Long.parseLong(value);
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
