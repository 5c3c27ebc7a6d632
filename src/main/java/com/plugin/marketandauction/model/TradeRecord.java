package com.plugin.marketandauction.model;

/**
 * One side of a trade. A sale record names the buyer as otherPlayer, a purchase record the seller.
 */
public record TradeRecord(String id, boolean sale, ListingType listingType, CurrencyType currency,
                          String itemName, int amount, long price, long tax, long received,
                          String otherPlayer, long timestamp) {
}
