/*
 * Routes inventory events for the market GUIs and the bid anvil. Every click whose top inventory
 * has either holder is cancelled, so no items move, and the clicked slot is mapped to navigation
 * or an action. Actions on listings take two clicks: the first shows a confirmation, and a second
 * click on the same id with the same action carries it out. A bid instead opens an anvil whose
 * rename text is the added amount. It is validated on each prepare event for a preview and again
 * when the result slot is clicked.
 */
package com.plugin.marketandauction.gui;

import com.plugin.marketandauction.model.CurrencyType;
import com.plugin.marketandauction.model.Listing;
import com.plugin.marketandauction.model.ListingType;
import com.plugin.marketandauction.service.ActionResult;
import com.plugin.marketandauction.service.MarketService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.view.AnvilView;

public final class GuiListener implements Listener {
    /**
     * Raw index of the anvil's output slot; slots 0 and 1 are the inputs.
     */
    private static final int ANVIL_RESULT_SLOT = 2;

    private final GuiManager gui;
    private final MarketService service;

    public GuiListener(GuiManager gui, MarketService service) {
        this.gui = gui;
        this.service = service;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() instanceof BidAnvilHolder anvilHolder) {
            handleBidAnvilClick(event, top, anvilHolder);
            return;
        }

        if (!(top.getHolder() instanceof MarketGuiHolder holder)) return;

        // Cancelled before the player check, so non-player clicks cannot move GUI items either.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int slot = event.getRawSlot();
        // Raw slots at or beyond the top size belong to the player's own inventory; those clicks
        // stay cancelled but do nothing.
        if (slot < 0 || slot >= top.getSize()) return;

        // Checked before any screen test, so the torch works on every screen including MAIN.
        if (slot == GuiManager.SLOT_TORCH) {
            gui.sendListingInstructions(player);
            return;
        }

        // Exit, back and page apply only off the main screen; on MAIN those slots fall through to
        // handleMain.
        if (slot == GuiManager.SLOT_EXIT && holder.screen() != ScreenType.MAIN) {
            player.closeInventory();
            return;
        }
        if (slot == GuiManager.SLOT_BACK && holder.screen() != ScreenType.MAIN) {
            // Record screens go back to the mailbox, page 0; every other screen returns to the
            // main menu.
            if (holder.screen() == ScreenType.SALE_RECORDS || holder.screen() == ScreenType.PURCHASE_RECORDS) {
                gui.openMailbox(player, 0);
            } else {
                gui.openMain(player);
            }
            return;
        }
        if (slot == GuiManager.SLOT_PAGE && holder.screen() != ScreenType.MAIN) {
            // Left click goes back and stops at page 0; right click moves forward with no upper
            // check here.
            if (event.isLeftClick() && holder.page() > 0) {
                openPage(player, holder, holder.page() - 1);
            } else if (event.isRightClick()) {
                openPage(player, holder, holder.page() + 1);
            }
            return;
        }

        switch (holder.screen()) {
            case MAIN -> handleMain(player, slot);
            case MARKET, AUCTION -> handleListing(player, holder, slot);
            case MAILBOX -> handleMailbox(player, holder, slot, event.isLeftClick(), event.isRightClick());
            default -> {
            }
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!(event.getInventory().getHolder() instanceof BidAnvilHolder holder)) return;

        AnvilView view = event.getView();
        // Level and item costs are cleared on every update of this anvil.
        view.setRepairCost(0);
        view.setRepairItemCountCost(0);
        view.setMaximumRepairCost(40);

        // Runs on each rename change, so the result slot shows either the bid preview or an error
        // icon.
        Listing listing = service.listing(holder.listingId());
        Long additionalBid = parsePositiveLong(view.getRenameText());
        String error = bidInputError(listing, holder, additionalBid);
        event.setResult(error == null
                ? gui.bidResultIcon(listing, additionalBid)
                : gui.invalidBidIcon(error));
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MarketGuiHolder)
                && !(top.getHolder() instanceof BidAnvilHolder)) return;
        // Drags are cancelled only when a slot touches the top inventory; drags entirely within
        // the player's inventory are allowed.
        if (event.getRawSlots().stream().anyMatch(slot -> slot < top.getSize())) {
            event.setCancelled(true);
        }
    }

    private void handleBidAnvilClick(InventoryClickEvent event,
                                     Inventory inventory,
                                     BidAnvilHolder holder) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getRawSlot() != ANVIL_RESULT_SLOT) return;

        // Validated again because the listing may have changed or expired since the preview was
        // built.
        Listing listing = service.listing(holder.listingId());
        if (!(event.getView() instanceof AnvilView view)) return;
        Long additionalBid = parsePositiveLong(view.getRenameText());
        String error = bidInputError(listing, holder, additionalBid);
        if (error != null) {
            player.sendMessage("§c" + error);
            return;
        }

        ActionResult result = service.placeAuctionBid(player, holder.listingId(), additionalBid);
        player.sendMessage(result.message());
        // The auction page is reopened whether or not the bid succeeded.
        gui.openListings(player, ListingType.AUCTION, holder.currency(), holder.returnPage());
    }

    /**
     * Returns null when the bid is valid, otherwise the message to show. The added amount must
     * reach the service minimum. With a current price of 100 and an added amount of 5, the total
     * is 105. For POINT the total must also fit in an int.
     */
    private String bidInputError(Listing listing, BidAnvilHolder holder, Long additionalBid) {
        if (listing == null
                || listing.type() != ListingType.AUCTION
                || listing.currency() != holder.currency()) {
            return "该拍卖品已不存在或状态已经改变";
        }
        // Expiry is checked before the input, so an ended auction reports that even when the text
        // is invalid.
        if (listing.isExpired(System.currentTimeMillis())) {
            return "该拍卖已经结束";
        }
        if (additionalBid == null) {
            return "请输入正整数加价数量";
        }
        if (additionalBid < service.minimumAuctionIncrement()) {
            return "加价数量不能低于 " + service.minimumAuctionIncrement()
                    + " " + listing.currency().displayName();
        }
        try {
            // addExact throws when the sum overflows a long, and that case is reported as out of
            // range.
            long total = Math.addExact(listing.currentPrice(), additionalBid);
            if (listing.currency() == CurrencyType.POINT && total > Integer.MAX_VALUE) {
                return "确认后的点券价格超出支持范围";
            }
        } catch (ArithmeticException exception) {
            return "确认后的价格超出支持范围";
        }
        return null;
    }

    /**
     * Unlike the command version, this trims the text and accepts null, since anvil rename text
     * may be empty or padded.
     */
    private Long parsePositiveLong(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        try {
            long parsed = Long.parseLong(trimmed);
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Slots 19, 21, 23 and 25 open market and auction browsing for coins, then for points.
     */
    private void handleMain(Player player, int slot) {
        switch (slot) {
            case 19 -> gui.openListings(player, ListingType.MARKET, CurrencyType.COINS, 0);
            case 21 -> gui.openListings(player, ListingType.AUCTION, CurrencyType.COINS, 0);
            case 23 -> gui.openListings(player, ListingType.MARKET, CurrencyType.POINT, 0);
            case 25 -> gui.openListings(player, ListingType.AUCTION, CurrencyType.POINT, 0);
            case GuiManager.SLOT_MAILBOX -> gui.openMailbox(player, 0);
            default -> {
            }
        }
    }

    private void handleListing(Player player, MarketGuiHolder holder, int slot) {
        if (slot == GuiManager.SLOT_MAILBOX) {
            gui.openMailbox(player, 0);
            return;
        }

        // entryIds maps slots to listing ids; empty or decorative slots give null and are ignored.
        String id = holder.entryIds().get(slot);
        if (id == null) return;
        Listing listing = service.listing(id);
        if (listing == null) {
            player.sendMessage("§c该商品已不存在！");
            gui.refresh(player, holder);
            return;
        }

        ConfirmAction action;
        // The seller's own click means cancel; an auction that already has a bid cannot be
        // withdrawn.
        if (listing.sellerId().equals(player.getUniqueId())) {
            if (listing.type() == ListingType.AUCTION && listing.hasBid()) {
                player.sendMessage("§c已有玩家出价的拍卖品不能下架！");
                return;
            }
            action = ConfirmAction.CANCEL;
        } else {
            action = listing.type() == ListingType.MARKET ? ConfirmAction.BUY : ConfirmAction.BID;
        }

        // Executes only when the stored confirmation matches both this id and this action.
        // Clicking a different item replaces the confirmation instead of acting.
        if (holder.confirmationId() != null
                && holder.confirmationId().equals(id)
                && holder.confirmationAction() == action) {
            // A bid never executes here; the anvil result click places it. The BID case below only
            // keeps the switch exhaustive.
            if (action == ConfirmAction.BID) {
                gui.openBidAnvil(player, listing, holder);
                return;
            }
            ActionResult result = switch (action) {
                case BUY -> service.buyMarket(player, id);
                case CANCEL -> service.cancelListing(player, id);
                case BID -> throw new IllegalStateException(
                        "Bid confirmation must open the anvil input");
            };
            player.sendMessage(result.message());
            // The screen is redrawn after both success and failure.
            gui.refresh(player, holder);
        } else {
            gui.showConfirmation(holder, slot, action, listing);
        }
    }

    private void handleMailbox(Player player, MarketGuiHolder holder,
                               int slot, boolean left, boolean right) {
        // On the mailbox screen this slot opens sale records on left click and purchase records on
        // right click.
        if (slot == GuiManager.SLOT_MAILBOX) {
            if (left) gui.openRecords(player, true, 0);
            else if (right) gui.openRecords(player, false, 0);
            return;
        }
        String id = holder.entryIds().get(slot);
        if (id == null) return;
        // Any other filled mailbox slot claims that mail entry.
        ActionResult result = service.claimMail(player, id);
        player.sendMessage(result.message());
        gui.refresh(player, holder);
    }

    /**
     * Reopens the same screen at the requested page; MAIN has no pages and ignores it.
     */
    private void openPage(Player player, MarketGuiHolder holder, int page) {
        switch (holder.screen()) {
            case MAIN -> gui.openMain(player);
            case MARKET -> gui.openListings(player, ListingType.MARKET, holder.currency(), page);
            case AUCTION -> gui.openListings(player, ListingType.AUCTION, holder.currency(), page);
            case MAILBOX -> gui.openMailbox(player, page);
            case SALE_RECORDS -> gui.openRecords(player, true, page);
            case PURCHASE_RECORDS -> gui.openRecords(player, false, page);
        }
    }
}
