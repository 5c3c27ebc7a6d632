package com.plugin.marketandauction.command;

import com.plugin.marketandauction.model.CurrencyType;
import com.plugin.marketandauction.model.ListingType;

/**
 * A chat price prompt waiting for input. Equality is identity, so a later add never equals an
 * earlier prompt, even for the same type and currency.
 */
final class PendingListing {
    private final ListingType type;
    private final CurrencyType currency;

    PendingListing(ListingType type, CurrencyType currency) {
        this.type = type;
        this.currency = currency;
    }

    ListingType type() {
        return type;
    }

    CurrencyType currency() {
        return currency;
    }
}
