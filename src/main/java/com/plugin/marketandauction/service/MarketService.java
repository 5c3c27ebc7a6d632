/*
 * Runs the market and auction: each player action is a method returning an ActionResult, reading
 * and changing listings, mail and trade records through MarketStore and moving currency through
 * EconomyBridge. Items bought, cancelled or expired are not handed over directly; they go to the
 * mailbox, and claimMail moves them into the inventory. The listing, mailbox, buy, bid and cancel
 * paths first call expireDueListings, so lapsed listings are settled or returned before the action
 * reads them. Each successful change ends with store.save().
 */
package com.plugin.marketandauction.service;

import com.plugin.marketandauction.MarketAndAuctionMain;
import com.plugin.marketandauction.gui.ItemText;
import com.plugin.marketandauction.model.CurrencyType;
import com.plugin.marketandauction.model.Listing;
import com.plugin.marketandauction.model.ListingType;
import com.plugin.marketandauction.model.MailEntry;
import com.plugin.marketandauction.model.TradeRecord;
import com.plugin.marketandauction.storage.MarketStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MarketService {
    private final MarketAndAuctionMain plugin;
    private final MarketStore store;
    private final EconomyBridge economy;
    private final long listingDurationMillis;
    private final long auctionMinIncrement;
    private final int recordLimit;
    private final double coinsTaxRate, pointTaxRate;

    public MarketService(MarketAndAuctionMain plugin, MarketStore store, EconomyBridge economy) {
        this.plugin = plugin;
        this.store = store;
        this.economy = economy;
        // Days are clamped to at least 1 and to a ceiling at which multiplying by 86,400,000 ms
        // cannot overflow; the default of 3 gives 259,200,000 ms.
        long durationDays = Math.min(Math.max(1L, plugin.getConfig().getLong("listing-duration-days", 3L)),
                Long.MAX_VALUE / 86_400_000L);
        this.listingDurationMillis = durationDays * 86_400_000L;
        this.auctionMinIncrement = Math.max(1L, plugin.getConfig().getLong("auction-min-increment", 1L));
        // The record limit is never below 10, whatever the config says.
        this.recordLimit = Math.max(10, plugin.getConfig().getInt("record-limit", 200));
        this.coinsTaxRate = configuredTaxRate("tax-rates.coins", 5);
        this.pointTaxRate = configuredTaxRate("tax-rates.point", 10);
    }

    public List<Listing> listings(ListingType type, CurrencyType currency) {
        expireDueListings();
        return store.getListings(type, currency);
    }

    public List<MailEntry> mailbox(UUID player) {
        expireDueListings();
        return store.getMailbox(player);
    }

    public List<TradeRecord> records(UUID player, boolean sold) {
        return store.getRecords(player, sold);
    }

    public Listing listing(String id) {
        return store.getListing(id);
    }

    public long minimumAuctionIncrement() {
        return auctionMinIncrement;
    }

    public ActionResult createListing(Player player, ListingType type, CurrencyType currency, long price) {
        // Coins accept any positive long, and points accept only positive values up to
        // Integer.MAX_VALUE, matching what EconomyBridge can move.
        if (!validPrice(currency, price)) {
            return ActionResult.fail("§c价格必须是该货币支持范围内的正整数！");
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) return ActionResult.fail("§c请先将要上架的物品拿在主手上！");
        // The stack is cloned before the hand is cleared, so the listing keeps the item while the
        // player no longer has it.
        ItemStack item = held.clone();
        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        long now = System.currentTimeMillis();
        Listing listing = new Listing(UUID.randomUUID().toString(), type, currency, player.getUniqueId(), player.getName(),
                item, price, price, now, now + listingDurationMillis, null, null);
        store.putListing(listing);
        store.save();
        return ActionResult.ok(legacy("§a[上架成功] §f").append(ItemText.displayName(item))
                .append(legacy(" §7| §f" + type.displayName() + " §7| §f价格：§e" + price + " " + currency.displayName())));
    }

    public ActionResult buyMarket(Player player, String id) {
        expireDueListings();
        Listing listing = store.getListing(id);
        if (listing == null || listing.type() != ListingType.MARKET) return ActionResult.fail("§c该商品已不存在或已被购买！");
        if (listing.sellerId().equals(player.getUniqueId())) return ActionResult.fail("§c不能购买自己上架的物品！");
        if (listing.isExpired(System.currentTimeMillis())) return ActionResult.fail("§c该商品已过期！");
        long price = listing.currentPrice();
        // Example: 1,000 coins at 5% gives a tax of 50, so the seller receives 950 and the buyer
        // pays the full 1,000.
        long tax = taxAmount(listing.currency(), price);
        long proceeds = price - tax;
        // The seller's room for the proceeds is checked before any money leaves the buyer, so a
        // capped seller blocks the sale without a refund.
        if (!canCredit(listing.sellerId(), listing.currency(), proceeds)) {
            return ActionResult.fail("§c卖家余额已达上限，暂时无法成交！");
        }
        if (!economy.take(player.getUniqueId(), listing.currency(), price)) {
            return ActionResult.fail("§c余额不足，购买失败！");
        }
        if (!credit(listing.sellerId(), listing.currency(), proceeds)) {
            // If crediting the seller still fails, the buyer's payment is put back and the listing
            // stays up.
            economy.add(player.getUniqueId(), listing.currency(), price);
            return ActionResult.fail("§c结算失败，已退还支付金额！");
        }
        store.removeListing(listing.id());
        addMail(player.getUniqueId(), listing.item(), "购买成交");
        addTradeRecords(listing, player.getUniqueId(), player.getName(), price, tax, proceeds, System.currentTimeMillis());
        store.save();
        return ActionResult.ok("§a购买成功！物品已投放到交易邮箱。");
    }

    public ActionResult placeAuctionBid(Player player, String id, long increment) {
        expireDueListings();
        Listing listing = store.getListing(id);
        if (listing == null || listing.type() != ListingType.AUCTION) return ActionResult.fail("§c该拍卖品已不存在！");
        if (listing.sellerId().equals(player.getUniqueId())) return ActionResult.fail("§c不能竞拍自己的物品！");
        if (listing.isExpired(System.currentTimeMillis())) return ActionResult.fail("§c该拍卖已结束！");
        if (increment < auctionMinIncrement) {
            return ActionResult.fail("§c加价数量不能低于 §e" + auctionMinIncrement + " " + listing.currency().displayName() + "§c！");
        }
        long total;
        try {
            // The bid is the current price plus the increment; addExact turns a long overflow into
            // a failure instead of wrapping.
            total = Math.addExact(listing.currentPrice(), increment);
        } catch (ArithmeticException ignored) {
            return ActionResult.fail("§c该拍卖价格已达上限！");
        }
        if (!validPrice(listing.currency(), total)) return ActionResult.fail("§c该拍卖价格已达上限！");
        UUID bidderId = player.getUniqueId();
        UUID previousBidderId = listing.highestBidderId();
        long previousPrice = listing.currentPrice();
        // A player raising their own top bid has already paid previousPrice, so only the increment
        // is taken; e.g. at 130 held, +10 costs 10 and the price becomes 140.
        if (bidderId.equals(previousBidderId)) {
            if (!economy.take(bidderId, listing.currency(), increment, "拍卖追加出价")) {
                return ActionResult.fail("§c余额不足，加价失败！");
            }
            listing.placeBid(bidderId, player.getName(), total);
            store.save();
            return successfulBid(listing, increment, total);
        }
        // Before charging a new bidder, the previous bidder must be able to receive their refund,
        // so a failed refund later is unlikely.
        if (previousBidderId != null && !economy.canAdd(previousBidderId, listing.currency(), previousPrice)) {
            return ActionResult.fail("§c暂时无法退还上一位竞拍者的货币，请稍后重试！");
        }
        // A new bidder pays the whole new price. Example: A holds 100, B adds 20, B pays 120 and A
        // gets 100 back.
        if (!economy.take(bidderId, listing.currency(), total, "拍卖竞价支出")) {
            return ActionResult.fail("§c余额不足，出价失败！");
        }
        if (previousBidderId != null && !economy.add(previousBidderId, listing.currency(), previousPrice, "拍卖被超价退款")) {
            economy.add(bidderId, listing.currency(), total, "拍卖出价失败退款");
            return ActionResult.fail("§c退还上一位竞拍者货币失败，本次出价已取消！");
        }
        listing.placeBid(bidderId, player.getName(), total);
        store.save();
        return successfulBid(listing, increment, total);
    }

    private ActionResult successfulBid(Listing listing, long increment, long total) {
        return ActionResult.ok("§a加价成功！§f加价：§b" + increment + " " + listing.currency().displayName()
                + " §7| §f当前价格：§e" + total + " " + listing.currency().displayName());
    }

    public ActionResult cancelListing(Player player, String id) {
        expireDueListings();
        Listing listing = store.getListing(id);
        if (listing == null) return ActionResult.fail("§c该商品已不存在！");
        if (!listing.sellerId().equals(player.getUniqueId())) return ActionResult.fail("§c你只能下架自己的物品！");
        // An auction with a bid holds the bidder's money, so it cannot be withdrawn; market
        // listings and auctions without a bid can.
        if (listing.type() == ListingType.AUCTION && listing.hasBid()) {
            return ActionResult.fail("§c已有玩家出价的拍卖品不能下架！");
        }
        store.removeListing(listing.id());
        addMail(player.getUniqueId(), listing.item(), "主动下架返还");
        store.save();
        return ActionResult.ok("§a下架成功！物品已返还到交易邮箱。");
    }

    public ActionResult claimMail(Player player, String id) {
        MailEntry entry = store.getMailbox(player.getUniqueId()).stream().filter(e -> e.id().equals(id))
                .findFirst().orElse(null);
        if (entry == null) return ActionResult.fail("§c该邮件已不存在！");
        // The fit test runs on a copy of the inventory, so addItem below should leave nothing
        // behind, and the mail is removed only after the item is given.
        if (!canFit(player, entry.item())) return ActionResult.fail("§c背包空间不足，无法领取！");
        player.getInventory().addItem(entry.item());
        store.removeMail(player.getUniqueId(), id);
        store.save();
        return ActionResult.ok("§a物品已从交易邮箱取出。");
    }

    public void expireDueListings() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // 有出价的到期拍卖：卖家入账后将物品寄给最高出价者；其余到期商品退回卖家邮箱。
        for (Listing listing : store.getAllListings()) {
            if (!listing.isExpired(now)) continue;
            if (listing.type() == ListingType.AUCTION && listing.hasBid()) {
                long price = listing.currentPrice();
                long tax = taxAmount(listing.currency(), price);
                long proceeds = price - tax;
                // If the seller cannot be credited, the auction is left in place and retried on a
                // later pass, keeping the bidder's money and the item together.
                if (!canCredit(listing.sellerId(), listing.currency(), proceeds)) continue;
                if (!credit(listing.sellerId(), listing.currency(), proceeds)) continue;
                store.removeListing(listing.id());
                addMail(listing.highestBidderId(), listing.item(), "拍卖成交");
                addTradeRecords(listing, listing.highestBidderId(), listing.highestBidderName(), price, tax, proceeds, now);
                changed = true;
            } else {
                store.removeListing(listing.id());
                addMail(listing.sellerId(), listing.item(), "上架过期返还");
                changed = true;
            }
        }
        // Saving happens once per pass and only when something changed.
        if (changed) store.save();
    }

    public void save() {
        store.save();
    }

    private boolean validPrice(CurrencyType currency, long price) {
        return price > 0 && (currency == CurrencyType.COINS || price <= Integer.MAX_VALUE);
    }

    private void addMail(UUID owner, ItemStack item, String reason) {
        store.addMail(owner, new MailEntry(UUID.randomUUID().toString(), item, reason, System.currentTimeMillis()));
    }

    /**
     * Two records are written: the seller's is flagged true and names the buyer, while the buyer's
     * is flagged false and names the seller, matching the sold flag in records().
     */
    private void addTradeRecords(Listing listing, UUID buyerId, String buyerName, long price, long tax, long proceeds, long time) {
        String itemName = ItemText.serializeName(listing.item());
        int amount = listing.item().getAmount();
        store.addRecord(listing.sellerId(), new TradeRecord(UUID.randomUUID().toString(), true, listing.type(), listing.currency(),
                itemName, amount, price, tax, proceeds, buyerName, time), recordLimit);
        store.addRecord(buyerId, new TradeRecord(UUID.randomUUID().toString(), false, listing.type(), listing.currency(),
                itemName, amount, price, tax, proceeds, listing.sellerName(), time), recordLimit);
    }

    private double configuredTaxRate(String path, double fallback) {
        double value = plugin.getConfig().getDouble(path, fallback);
        // Rates are percentages clamped to 0–100; NaN or infinity falls back to the default.
        return Double.isFinite(value) ? Math.max(0D, Math.min(100D, value)) : fallback;
    }

    private long taxAmount(CurrencyType currency, long price) {
        double rate = currency == CurrencyType.COINS ? coinsTaxRate : pointTaxRate;
        // BigDecimal avoids double rounding, movePointLeft(2) turns the percentage into a
        // fraction, and FLOOR rounds down, so 15 points at 10% gives 1.5 → 1. Because the rate is
        // at most 100, the tax never exceeds the price and fits a long.
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(rate)).movePointLeft(2)
                .setScale(0, RoundingMode.FLOOR).longValueExact();
    }

    private boolean canCredit(UUID recipient, CurrencyType currency, long amount) {
        // A zero amount counts as success because EconomyBridge refuses amounts ≤ 0; e.g. a 100%
        // rate gives zero proceeds, and the sale still goes through.
        return amount == 0 || economy.canAdd(recipient, currency, amount);
    }

    private boolean credit(UUID recipient, CurrencyType currency, long amount) {
        return amount == 0 || economy.add(recipient, currency, amount);
    }

    private boolean canFit(Player player, ItemStack item) {
        // A throwaway 36-slot inventory holds clones of the player's storage slots, so addItem can
        // test the fit without touching the real inventory; an empty leftover map means everything
        // fits.
        Inventory probe = Bukkit.createInventory(null, 36);
        ItemStack[] contents = player.getInventory().getStorageContents();
        ItemStack[] clones = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) clones[i] = contents[i] == null ? null : contents[i].clone();
        probe.setContents(clones);
        return probe.addItem(item.clone()).isEmpty();
    }

    private Component legacy(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }
}
