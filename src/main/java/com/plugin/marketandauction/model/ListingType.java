/*
 * The two kinds of listing; each display name is what players read in listing messages.
 */
package com.plugin.marketandauction.model;

public enum ListingType {
    MARKET("市场"),
    AUCTION("拍卖行");

    private final String displayName;

    ListingType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
