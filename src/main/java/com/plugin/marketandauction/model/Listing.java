/*
 * Holds one market or auction offer: fixed seller, item, currency, price and time window, plus the
 * current price and highest bidder, which only placeBid changes. The item is cloned when stored
 * and on every read, so callers cannot alter the stored stack.
 */
package com.plugin.marketandauction.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class Listing {
    private final String id, sellerName;
    private final ListingType type;
    private final CurrencyType currency;
    private final UUID sellerId;
    private final ItemStack item;
    private final long startingPrice, createdAt, expiresAt;
    private long currentPrice;
    private UUID highestBidderId;
    private String highestBidderName;

    public Listing(String id, ListingType type, CurrencyType currency, UUID sellerId, String sellerName,
                   ItemStack item, long startingPrice, long currentPrice,
                   long createdAt, long expiresAt, UUID highestBidderId, String highestBidderName) {
        this.id = id;
        this.type = type;
        this.currency = currency;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        // Cloning here means a later change to the caller's stack, such as clearing the player's
        // hand, does not reach the stored listing.
        this.item = item.clone();
        this.startingPrice = startingPrice;
        this.currentPrice = currentPrice;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.highestBidderId = highestBidderId;
        this.highestBidderName = highestBidderName;
    }

    public String id() { return id; }
    public ListingType type() { return type; }
    public CurrencyType currency() { return currency; }
    public UUID sellerId() { return sellerId; }
    public String sellerName() { return sellerName; }
    public ItemStack item() { return item.clone(); }
    public long startingPrice() { return startingPrice; }
    public long currentPrice() { return currentPrice; }
    public long createdAt() { return createdAt; }
    public long expiresAt() { return expiresAt; }
    public UUID highestBidderId() { return highestBidderId; }
    public String highestBidderName() { return highestBidderName; }
    /**
     * A bid is detected only by a non-null bidder id, so an auction whose price has not moved past
     * startingPrice reports no bid.
     */
    public boolean hasBid() { return highestBidderId != null; }
    /**
     * The end is inclusive: at exactly expiresAt the listing already counts as expired.
     */
    public boolean isExpired(long now) { return expiresAt <= now; }

    /**
     * No checks happen here; MarketService validates the amount and moves the money before calling
     * this.
     */
    public void placeBid(UUID bidderId, String bidderName, long price) {
        currentPrice = price;
        highestBidderId = bidderId;
        highestBidderName = bidderName;
    }
}
