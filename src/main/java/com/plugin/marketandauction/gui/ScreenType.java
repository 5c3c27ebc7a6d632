/*
 * One constant for each screen, from the main menu to the purchase records.
 */
package com.plugin.marketandauction.gui;

public enum ScreenType {
    MAIN, MARKET, AUCTION, MAILBOX, SALE_RECORDS, PURCHASE_RECORDS
}
