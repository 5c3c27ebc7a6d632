/*
 * The three actions a confirmation can carry out: buy, cancel and bid.
 */
package com.plugin.marketandauction.gui;

public enum ConfirmAction {
    BUY, CANCEL, BID
}
