/*
 * Builds the market's 54-slot chest screens and the item icons shown in them. Each open method
 * fetches a list from MarketService, clamps the requested page, and creates a MarketGuiHolder that
 * records the screen, currency and page. It then draws the borders and controls and places up to
 * 36 entries in slots 9 to 44. For listings and mailbox entries it also stores a slot-to-id map on
 * that holder. refresh reopens a screen from a holder's saved state, showConfirmation turns a
 * clicked listing into a pending confirmation on the same holder, and openBidAnvil opens an anvil
 * screen seeded with the minimum increment.
 */
package com.plugin.marketandauction.gui;

import com.plugin.marketandauction.model.CurrencyType;
import com.plugin.marketandauction.model.Listing;
import com.plugin.marketandauction.model.ListingType;
import com.plugin.marketandauction.model.MailEntry;
import com.plugin.marketandauction.model.TradeRecord;
import com.plugin.marketandauction.service.MarketService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GuiManager {
    /**
     * Entries fill slots 9 to 44, which are the four rows between the top border row (0-8) and the
     * bottom control row (45-53).
     */
    public static final int PAGE_SIZE = 36;
    public static final int SLOT_TORCH = 8;
    public static final int SLOT_BACK = 45;
    public static final int SLOT_EXIT = 46;
    public static final int SLOT_PAGE = 47;
    public static final int SLOT_MAILBOX = 49;
    /**
     * Formats in the JVM's default zone, so record times show in the server's local time, not the
     * player's.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final MarketService service;

    public GuiManager(MarketService service) {
        this.service = service;
    }

    public void openMain(Player player) {
        // The main screen has no currency and is always page 0.
        MarketGuiHolder holder = new MarketGuiHolder(ScreenType.MAIN, null, 0, "§8全球市场 + 全球拍卖行");
        Inventory inventory = holder.getInventory();
        // Slot 8 is filled with a pane here and then overwritten by the torch, so the fill must
        // come first.
        fill(inventory, 0, 8, grayPane());
        fill(inventory, 9, 17, lightPane());
        fill(inventory, 27, 44, lightPane());
        fill(inventory, 45, 53, grayPane());
        inventory.setItem(SLOT_TORCH, listingTorch());
        // This row is filled after the others so the four section buttons below can overwrite
        // slots 19, 21, 23 and 25.
        fill(inventory, 18, 26, lightPane());
        inventory.setItem(19, named(Material.GOLD_BLOCK, "§6金币市场"));
        inventory.setItem(21, named(Material.GOLD_BLOCK, "§6金币拍卖行"));
        inventory.setItem(23, named(Material.DIAMOND_BLOCK, "§b点券市场"));
        inventory.setItem(25, named(Material.DIAMOND_BLOCK, "§b点券拍卖行"));
        // The main screen does not call setBottomControls, so it has no back, exit or page
        // buttons, only the mailbox chest over the grey row.
        inventory.setItem(SLOT_MAILBOX, named(Material.CHEST, "§e交易邮箱", "§7点击进入交易邮箱"));
        player.openInventory(inventory);
    }

    public void openListings(Player player, ListingType type, CurrencyType currency, int page) {
        List<Listing> listings = service.listings(type, currency);
        // Requests past the last page land on the last page, so paging right from the end shows
        // the same page again.
        int safePage = clampPage(page, listings.size());

        // Any type other than MARKET is shown as an auction screen.
        ScreenType screen = type == ListingType.MARKET ? ScreenType.MARKET : ScreenType.AUCTION;
        String title = "§8" + currency.displayName() + type.displayName() + " §7- " + (safePage + 1);
        MarketGuiHolder holder = new MarketGuiHolder(screen, currency, safePage, title);
        Inventory inventory = holder.getInventory();

        fill(inventory, 0, 8, grayPane());
        inventory.setItem(SLOT_TORCH, listingTorch());
        // Passing false labels the back arrow as a return to the menu. The mailbox chest is set
        // afterwards because setBottomControls repaints slot 49 as a pane.
        setBottomControls(inventory, false);
        inventory.setItem(SLOT_MAILBOX, named(Material.CHEST, "§e交易邮箱", "§7点击进入交易邮箱"));

        // For example, page 1 with 50 listings gives start 36 and end 50, so listings 36 to 49 go
        // into slots 9 to 22.
        int start = safePage * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, listings.size());
        for (int i = start; i < end; i++) {
            int slot = 9 + (i - start);
            Listing listing = listings.get(i);
            inventory.setItem(slot, listingIcon(listing));
            // Only filled slots get a map entry, so a slot missing from entryIds holds a border, a
            // control or nothing.
            holder.entryIds().put(slot, listing.id());
        }
        player.openInventory(inventory);
    }

    public void openMailbox(Player player, int page) {
        List<MailEntry> entries = service.mailbox(player.getUniqueId());
        int safePage = clampPage(page, entries.size());
        MarketGuiHolder holder = new MarketGuiHolder(ScreenType.MAILBOX, null, safePage,
                "§8交易邮箱 §7- " + (safePage + 1));
        Inventory inventory = holder.getInventory();

        fill(inventory, 0, 8, grayPane());
        inventory.setItem(SLOT_TORCH, listingTorch());
        setBottomControls(inventory, false);
        // On the mailbox screen, slot 49 becomes the entry point to the sale and purchase records
        // instead of the mailbox.
        inventory.setItem(SLOT_MAILBOX, named(Material.CHEST, "§e左键查看出售记录 §7| §e右键查看购买记录"));

        int start = safePage * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, entries.size());
        for (int i = start; i < end; i++) {
            int slot = 9 + (i - start);
            MailEntry entry = entries.get(i);
            inventory.setItem(slot, mailIcon(entry));
            // Mail entry ids share the same slot map, so the holder's screen type tells whether an
            // id refers to mail or a listing.
            holder.entryIds().put(slot, entry.id());
        }
        player.openInventory(inventory);
    }

    public void openRecords(Player player, boolean sales, int page) {
        // The sales flag selects both the list and the screen type, so refresh can rebuild the
        // same view.
        List<TradeRecord> records = service.records(player.getUniqueId(), sales);
        int safePage = clampPage(page, records.size());
        ScreenType screen = sales ? ScreenType.SALE_RECORDS : ScreenType.PURCHASE_RECORDS;
        String title = sales ? "§8出售记录" : "§8购买记录";
        MarketGuiHolder holder = new MarketGuiHolder(screen, null, safePage, title + " §7- " + (safePage + 1));
        Inventory inventory = holder.getInventory();

        fill(inventory, 0, 8, grayPane());
        inventory.setItem(SLOT_TORCH, listingTorch());
        // Passing true labels the back arrow as a return to the previous page, and no mailbox
        // chest is placed on record screens.
        setBottomControls(inventory, true);

        int start = safePage * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, records.size());
        for (int i = start; i < end; i++) {
            // Records are not added to entryIds, so their slots resolve to no id.
            inventory.setItem(9 + (i - start), recordIcon(records.get(i)));
        }
        player.openInventory(inventory);
    }

    /**
     * Each case builds a fresh holder and inventory, so entryIds and any pending confirmation on
     * the old holder are dropped. The page is clamped again in case the list shrank.
     */
    public void refresh(Player player, MarketGuiHolder holder) {
        switch (holder.screen()) {
            case MAIN -> openMain(player);
            case MARKET -> openListings(player, ListingType.MARKET, holder.currency(), holder.page());
            case AUCTION -> openListings(player, ListingType.AUCTION, holder.currency(), holder.page());
            case MAILBOX -> openMailbox(player, holder.page());
            case SALE_RECORDS -> openRecords(player, true, holder.page());
            case PURCHASE_RECORDS -> openRecords(player, false, holder.page());
        }
    }

    /**
     * The anvil's holder keeps the listing id, currency and the page of the screen it came from.
     * Slot 0 is the anvil's left input and slot 2 its result slot.
     */
    public void openBidAnvil(Player player, Listing listing, MarketGuiHolder origin) {
        BidAnvilHolder holder = new BidAnvilHolder(listing.id(), listing.currency(), origin.page());
        Inventory inventory = Bukkit.createInventory(holder, InventoryType.ANVIL,
                Component.text("输入加价数量", NamedTextColor.DARK_GRAY));
        holder.bind(inventory);
        // The renamed paper starts with the minimum increment as its text, and the result preview
        // is computed from that same value.
        long increment = service.minimumAuctionIncrement();
        inventory.setItem(0, named(Material.PAPER, Component.text(Long.toString(increment))));
        inventory.setItem(2, bidResultIcon(listing, increment));
        player.openInventory(inventory);
    }

    /**
     * The preview adds the increment to the listing's current price. If that sum cannot be
     * represented, it returns a barrier icon with a reason.
     */
    public ItemStack bidResultIcon(Listing listing, long increment) {
        final long nextPrice;
        try {
            // addExact throws instead of silently wrapping to a negative long, which the catch
            // below turns into the barrier icon.
            nextPrice = Math.addExact(listing.currentPrice(), increment);
        } catch (ArithmeticException ex) {
            return invalidBidIcon("价格超出货币支持范围");
        }
        // Point totals are capped at Integer.MAX_VALUE, as the bid itself is.
        if (listing.currency() == CurrencyType.POINT && nextPrice > Integer.MAX_VALUE) {
            // For example, a point price of 2147483600 plus 100 gives 2147483700, which is above
            // Integer.MAX_VALUE (2147483647) and is rejected.
            return invalidBidIcon("价格超出货币支持范围");
        }
        return named(Material.EMERALD, Component.text("点击确认加价", NamedTextColor.GREEN),
                Component.text("当前价格：", NamedTextColor.GRAY)
                        .append(Component.text(listing.currentPrice() + " " + listing.currency().displayName(),
                                NamedTextColor.YELLOW)),
                Component.text("加价数量：", NamedTextColor.GRAY)
                        .append(Component.text(increment + " " + listing.currency().displayName(),
                                NamedTextColor.AQUA)),
                Component.text("确认后价格：", NamedTextColor.GRAY)
                        .append(Component.text(nextPrice + " " + listing.currency().displayName(),
                                NamedTextColor.YELLOW)));
    }

    public ItemStack invalidBidIcon(String reason) {
        return named(Material.BARRIER, Component.text("无法确认加价", NamedTextColor.RED),
                Component.text(reason, NamedTextColor.GRAY));
    }

    /**
     * Only one slot at a time shows a confirmation prompt. If a different listing was pending, its
     * slot is first found by its id in entryIds and its normal icon is redrawn.
     */
    public void showConfirmation(MarketGuiHolder holder, int slot, ConfirmAction action, Listing listing) {
        if (holder.confirmationId() != null && !holder.confirmationId().equals(listing.id())) {
            for (Map.Entry<Integer, String> entry : holder.entryIds().entrySet()) {
                if (entry.getValue().equals(holder.confirmationId())) {
                    Listing previous = service.listing(entry.getValue());
                    // If the previously pending listing no longer exists, its slot is left showing
                    // the old confirmation stone.
                    if (previous != null) {
                        holder.getInventory().setItem(entry.getKey(), listingIcon(previous));
                    }
                    break;
                }
            }
        }

        String confirmTitle = switch (action) {
            case CANCEL -> "§c请再次点击确认下架！";
            case BID -> "§e请再次点击进入竞价界面！";
            case BUY -> "§c请再次点击确认购买！";
        };
        List<String> lore = new ArrayList<>();
        if (action == ConfirmAction.BID) {
            lore.add("§7再次点击后进入铁砧界面输入加价数量");
            lore.add("§7最低加价：§e" + service.minimumAuctionIncrement() + " " + listing.currency().displayName());
        } else if (action == ConfirmAction.BUY) {
            lore.add("§7支付：§e" + listing.currentPrice() + " " + listing.currency().displayName());
            lore.add("§7成交后物品将进入交易邮箱");
        } else {
            lore.add("§7下架后物品将返还到交易邮箱");
        }
        // The stone replaces the listing icon in the clicked slot. The pending id and action are
        // stored afterwards, so a later click can compare against them.
        holder.getInventory().setItem(slot, named(Material.STONE, confirmTitle, lore.toArray(String[]::new)));
        holder.setConfirmation(listing.id(), action);
    }

    public void sendListingInstructions(Player player) {
        // The inventory is closed first so the instructions are read in chat.
        player.closeInventory();
        player.sendMessage("§e[上架物品]§f请将你要上架的物品拿到手上后执行以下指令：");
        player.sendMessage("§a/market add coins/point §7（上架到金币/点券市场）");
        player.sendMessage("§b/auction add coins/point §7（上架到金币/点券拍卖行）");
    }

    /**
     * The bottom row is repainted first, then slots 45 to 47 are overwritten. Slot 49 stays a pane
     * unless the caller sets it afterwards.
     */
    private void setBottomControls(Inventory inventory, boolean backToPrevious) {
        fill(inventory, 45, 53, grayPane());
        inventory.setItem(SLOT_BACK, named(Material.ARROW, backToPrevious ? "§f返回上一页" : "§f返回菜单"));
        inventory.setItem(SLOT_EXIT, named(Material.BARRIER, "§c退出"));
        inventory.setItem(SLOT_PAGE, named(Material.GOLD_BLOCK, "§e左键上一页 §7| §e右键下一页"));
    }

    /**
     * The seller's name, the price lines and the time left are added below any lore the item
     * already has, separated by a blank line only when that lore is not empty.
     */
    private ItemStack listingIcon(Listing listing) {
        ItemStack icon = listing.item();
        ItemMeta meta = icon.getItemMeta();
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        if (!lore.isEmpty()) {
            lore.add("");
        }
        lore.add("§7出售者：§f" + listing.sellerName());
        if (listing.type() == ListingType.AUCTION) {
            // Auctions without a bid show the starting price, and auctions with a bid show the
            // current price and the highest bidder.
            lore.add(listing.hasBid()
                    ? "§7当前价格：§e" + listing.currentPrice() + " " + listing.currency().displayName()
                    : "§7起拍价：§e" + listing.startingPrice() + " " + listing.currency().displayName());
            if (listing.hasBid()) {
                lore.add("§7最高出价者：§f" + listing.highestBidderName());
            }
        } else {
            lore.add("§7价格：§e" + listing.currentPrice() + " " + listing.currency().displayName());
        }
        lore.add("§7剩余时间：§f" + remaining(listing.expiresAt()));
        meta.setLore(lore);
        icon.setItemMeta(meta);
        return icon;
    }

    private ItemStack mailIcon(MailEntry entry) {
        ItemStack icon = entry.item();
        ItemMeta meta = icon.getItemMeta();
        // This icon uses Component lore rather than legacy strings, so any existing lore is read
        // through lore() and a null result is treated as empty.
        List<Component> lore = meta.hasLore() && meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        if (!lore.isEmpty()) {
            lore.add(Component.empty());
        }
        String reason = entry.reason();
        // indexOf returns -1 when a colon is missing, so max picks whichever of the full-width or
        // ASCII colon appears. When both are present, the text is cut at the later one. For
        // example, "Sold: x" becomes "Sold".
        int reasonEnd = Math.max(reason.indexOf('：'), reason.indexOf(':'));
        if (reasonEnd >= 0) {
            reason = reason.substring(0, reasonEnd);
        }
        lore.add(Component.text("来源：", NamedTextColor.GRAY)
                .append(Component.text(reason, NamedTextColor.WHITE)));
        lore.add(Component.text("点击领取到背包", NamedTextColor.GREEN));
        meta.lore(lore);
        icon.setItemMeta(meta);
        return icon;
    }

    private ItemStack recordIcon(TradeRecord record) {
        // The sale flag picks the tag text, its colour, and whether the other party is shown as
        // buyer or seller.
        Component tag = Component.text(record.sale() ? "[出售记录]" : "[购买收据]",
                record.sale() ? NamedTextColor.GREEN : NamedTextColor.AQUA);
        Component other = Component.text(record.sale() ? "购买者：" : "出售者：", NamedTextColor.GRAY)
                .append(Component.text(record.otherPlayer(), NamedTextColor.WHITE));
        return named(Material.PAPER, tag,
                Component.text("物品：", NamedTextColor.GRAY)
                        .append(ItemText.deserializeName(record.itemName())),
                Component.text("数量：", NamedTextColor.GRAY)
                        .append(Component.text(record.amount(), NamedTextColor.WHITE)),
                Component.text("分区：", NamedTextColor.GRAY)
                        .append(Component.text(record.currency().displayName() + record.listingType().displayName(),
                                NamedTextColor.WHITE)),
                Component.text("成交价：", NamedTextColor.GRAY)
                        .append(Component.text(record.price() + " " + record.currency().displayName(),
                                NamedTextColor.YELLOW)),
                Component.text("税收：", NamedTextColor.GRAY)
                        .append(Component.text(record.tax() + " " + record.currency().displayName(),
                                NamedTextColor.RED)),
                Component.text("卖家实收：", NamedTextColor.GRAY)
                        .append(Component.text(record.received() + " " + record.currency().displayName(),
                                NamedTextColor.GREEN)),
                other,
                Component.text("时间：", NamedTextColor.GRAY)
                        .append(Component.text(DATE_FORMAT.format(Instant.ofEpochMilli(record.timestamp())),
                                NamedTextColor.WHITE)));
    }

    private ItemStack listingTorch() {
        return named(Material.TORCH, "§e上架物品", "§7点击查看上架指令");
    }

    private ItemStack grayPane() {
        return named(Material.GRAY_STAINED_GLASS_PANE, " ");
    }

    private ItemStack lightPane() {
        return named(Material.LIGHT_GRAY_STAINED_GLASS_PANE, " ");
    }

    /**
     * Legacy section-code overload. Lore is set only when at least one line is given, so an empty
     * varargs call leaves the item with no lore.
     */
    private ItemStack named(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore.length > 0) {
            meta.setLore(List.of(lore));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Component overload used by the anvil, mail and record icons. It follows the same rule about
     * empty lore.
     */
    private ItemStack named(Material material, Component name, Component... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        if (lore.length > 0) {
            meta.lore(List.of(lore));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Both ends are inclusive, so fill(inventory, 0, 8, pane) covers all nine slots of the top
     * row.
     */
    private void fill(Inventory inventory, int start, int end, ItemStack item) {
        for (int slot = start; slot <= end; slot++) {
            inventory.setItem(slot, item);
        }
    }

    /**
     * Integer division gives the last page. For example, 36 items give (35)/36 = 0, 37 items give
     * 1, and 0 items give (-1)/36 = 0 because Java truncates toward zero. The page is then clamped
     * into 0..lastPage, so -3 becomes 0.
     */
    private int clampPage(int page, int count) {
        int lastPage = Math.max(0, (count - 1) / PAGE_SIZE);
        return Math.max(0, Math.min(page, lastPage));
    }

    private String remaining(long expiresAt) {
        // Adding 999 before dividing rounds any partial second up, so 1500 ms left shows as 2 s.
        // Expired times clamp to 0. As an example, 3725 s prints as 1 hour, 2 minutes, 5 seconds.
        long seconds = Math.max(0, (expiresAt - System.currentTimeMillis() + 999) / 1000);
        return seconds / 3600 + "小时 " + seconds % 3600 / 60 + "分 " + seconds % 60 + "秒";
    }
}
