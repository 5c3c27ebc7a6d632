/*
 * Plays each job of the plug-in end to end as players would, by console lines sent through
 * ServerTest.run, and checks the printed output, the balances and the saved market-data.yml. Every
 * test gets a new run folder and server from ServerTest, so tests share no state. Most tests seed
 * Alice, Bob and Carol with listByAlice and reach a listing with clickTwice. On the main menu,
 * slots 19, 21, 23 and 25 open the coins market, coins auction, point market and point auction,
 * and slot 49 opens the mailbox. Listings start at slot 9.
 */
package com.plugin.marketandauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** One test a job, played as players would. */
class JobsTest extends ServerTest {
    /**
     * The plug-in writes its default config on enable, binds three commands, and saves its data
     * again on disable.
     */
    @Test
    void enablingWritesTheConfigBindsTheCommandsAndDisablingSaves() throws Exception {
        assertShows(Files.readString(pluginFile("config.yml")), "listing-duration-days: 3", "auction-min-increment: 1",
                "record-limit: 200", "coins: 5", "point: 10", "expiry-check-seconds: 60");
        // The bare /market and /auction print their usage, and /marketandauction opens the main
        // menu. The last line leaves a listing to save.
        String output = run("join Alice", "Alice: /market", "Alice: /auction", "Alice: /marketandauction", "view Alice",
                "hand Alice DIAMOND", "Alice: /market add coins 5");
        assertShows(output, "[Alice] /market mailbox - 打开交易邮箱", "[Alice] /auction add <coins|point> [起拍价]",
                "views 全球市场 + 全球拍卖行");
        // Deleting the data file first proves that stop writes it anew. stop() nulls the server,
        // so the stop in @AfterEach then does nothing.
        Files.delete(pluginFile("market-data.yml"));
        stop();
        assertShows(data(), "seller-name: Alice");
    }

    @Test
    void theMainMenuOpensTheFourSectionsAndTheMailbox() {
        run("join Alice");
        // Each title ends with its page number, and every section opens at page 1.
        Map<Integer, String> sections = Map.of(19, "金币市场 - 1", 21, "金币拍卖行 - 1", 23, "点券市场 - 1",
                25, "点券拍卖行 - 1", 49, "交易邮箱 - 1");
        // Each click follows a fresh /marketandauction, because a click on a section moves the
        // player off the main menu.
        sections.forEach((slot, title) ->
                assertShows(run("Alice: /marketandauction", "click Alice " + slot, "view Alice"), "views " + title));
    }

    @Test
    void marketAddListsTheHeldItemAndEmptiesTheHand() {
        // "DIAMOND 3" hands Alice three diamonds. The whole stack is listed at 50 points, and the
        // plain output reads the item type as "Diamond".
        assertShows(listByAlice("DIAMOND 3", "/market add point 50"), "[Alice] [上架成功] Diamond | 市场 | 价格：50 点券");
        // Only the header is printed, so the held stack left the inventory.
        assertEquals("Alice's inventory\n", run("inv Alice"));
        assertShows(run("Alice: /marketandauction", "click Alice 23", "view Alice"),
                "  9: DIAMOND x3 Diamond", "出售者：Alice", "价格：50 点券");
    }

    @Test
    void auctionAddListsTheHeldItemAtAuction() {
        // The third word of the hand line becomes the display name, and that name is used in place
        // of the type name.
        assertShows(listByAlice("IRON_INGOT 2 Shiny", "/auction add coins 30"), "[上架成功] Shiny | 拍卖行 | 价格：30 金币");
        assertEquals("Alice's inventory\n", run("inv Alice"));
        assertShows(run("Alice: /marketandauction", "click Alice 21", "view Alice"),
                "  9: IRON_INGOT x2 Shiny", "起拍价：30 金币");
    }

    @Test
    void addWithoutAPriceAsksInChat() {
        // With no price given, the command opens a chat prompt instead of listing.
        String output = listByAlice("DIAMOND", "/market add coins");
        // "abc" is refused and the prompt stays open, so the next line, 120, becomes the price.
        output += run("Alice: abc", "Alice: 120");
        assertShows(output, "[Alice] [上架物品] 请在聊天栏输入售价，或输入 cancel 取消。",
                "[Alice] 请输入正整数价格，或输入 cancel 取消。", "[Alice] [上架成功] Diamond | 市场 | 价格：120 金币");
        // No line reached chat as "<Alice>", so the listener cancelled every line the prompt
        // consumed.
        assertFalse(output.contains("<Alice>"), output);

        // After cancel the prompt is gone, and "7" is ordinary chat that Bob sees.
        output = run("hand Alice DIAMOND", "Alice: /auction add coins", "Alice: cancel", "Alice: 7");
        assertShows(output, "[Alice] [上架物品] 请在聊天栏输入起拍价", "[Alice] 已取消上架。", "[Bob] <Alice> 7");

        // A later add with a price ends the prompt, so chat is chat again.
        output = run("hand Alice DIAMOND", "Alice: /market add coins", "Alice: /market add coins 50",
                "hand Alice EMERALD", "Alice: 9");
        // Alice holds an emerald, so a prompt that was still open would have listed it at 9; the
        // chat line proves no prompt remained.
        assertShows(output, "[Alice] [上架成功] Diamond | 市场 | 价格：50 金币", "[Bob] <Alice> 9");
    }

    @Test
    void listingScreensPageGoBackExitAndShowTheListingCommands() {
        run("join Alice");
        // That is 37 listings; page 1 holds slots 9 to 44, which is 36 items, so exactly one
        // listing goes to page 2.
        for (int i = 0; i < 37; i++) run("hand Alice OAK_LOG", "Alice: /market add coins 10");
        // A right click on slot 47 goes to the next page, and a left click on it goes back.
        String output = run("Alice: /marketandauction", "click Alice 19", "click Alice 47 right", "view Alice");
        assertShows(output, "views 金币市场 - 2", "  9: OAK_LOG");
        assertFalse(output.contains("  10: OAK_LOG"), output);
        assertShows(run("click Alice 47 left", "view Alice"), "views 金币市场 - 1", "  44: OAK_LOG");
        assertShows(run("click Alice 45", "view Alice"), "views 全球市场 + 全球拍卖行");
        // Slot 46 closes the screen, so view throws, because nothing is open.
        run("click Alice 19", "click Alice 46");
        assertThrows(IllegalArgumentException.class, () -> run("view Alice"));
        // Main menu slot 8 prints the listing commands and closes the menu, as the next view
        // shows.
        assertShows(run("Alice: /marketandauction", "click Alice 8"),
                "[Alice] /market add coins/point （上架到金币/点券市场）", "[Alice] /auction add coins/point");
        assertThrows(IllegalArgumentException.class, () -> run("view Alice"));
    }

    @Test
    void buyingPaysTheSellerLessTaxAndMailsTheItem() throws Exception {
        // Two diamonds are listed at 100 coins, and Bob and Carol each start with 1000 coins.
        listByAlice("DIAMOND 2", "/market add coins 100");
        assertShows(clickTwice("Bob", 19), "[Bob] 购买成功！物品已投放到交易邮箱。");
        // Bob pays 100 (1000 to 900). Alice gets 100 less the 5% coin tax of 5, which is 95. The
        // item goes to Bob's mailbox, not his inventory.
        assertShows(run("bal Bob", "bal Alice", "Bob: /market mailbox", "view Bob"), "Bob: 900 coins", "Alice: 95 coins",
                "  9: DIAMOND x2 Diamond", "来源：购买成交");
        // One trade writes both a sale record naming Bob and a purchase record naming Alice.
        assertShows(data(), "records:", "purchases:", "sales:", "other-player: Bob", "other-player: Alice", "received: 95");
    }

    @Test
    void withdrawingAnOwnListingMailsItBack() {
        listByAlice("DIAMOND", "/market add coins 100");
        // Two clicks by the listing's own seller withdraw it instead of buying it.
        assertShows(clickTwice("Alice", 19), "[Alice] 下架成功！物品已返还到交易邮箱。");
        assertFalse(run("view Alice").contains("  9: DIAMOND"));
        assertShows(run("Alice: /market mailbox", "view Alice"), "  9: DIAMOND x1 Diamond", "来源：主动下架返还");
    }

    @Test
    void biddingThroughTheAnvil() {
        listByAlice("DIAMOND", "/auction add coins 100");
        clickTwice("Bob", 21);
        // The raise screen offers the minimum increment of 1 in slot 0 and previews 100 + 1 = 101
        // on the confirm item in slot 2.
        assertShows(run("view Bob"), "views 输入加价数量", "  0: PAPER x1 1", "  2: EMERALD x1 点击确认加价", "确认后价格：101 金币");
        // Renaming to 50 re-runs the preview: 100 + 50 = 150.
        assertShows(run("rename Bob 50", "view Bob"), "加价数量：50 金币", "确认后价格：150 金币");
        // Bob had no earlier bid, so he pays the whole new price: 1000 − 150 = 850. The confirm
        // then returns him to the auction page.
        assertShows(run("click Bob 2", "bal Bob", "view Bob"), "[Bob] 加价成功！加价：50 金币 | 当前价格：150 金币",
                "Bob: 850 coins", "views 金币拍卖行 - 1", "当前价格：150 金币", "最高出价者：Bob");
    }

    @Test
    void dueListingsSettleToTheTopBidderOrGoBackToTheSeller() throws Exception {
        listByAlice("DIAMOND", "/auction add coins 100");
        clickTwice("Bob", 21);
        // Bob confirms the default raise of 1, so the diamond stands at 101. Alice's log auction
        // at 10 gets no bid.
        run("click Bob 2", "hand Alice OAK_LOG", "Alice: /auction add coins 10");
        stop();
        // Setting every expires-at to 0 makes both listings due on the next start.
        Files.writeString(pluginFile("market-data.yml"), data().replaceAll("expires-at: \\d+", "expires-at: 0"));
        start();
        // start empties the economy and the player list, so the players join again. Alice's 96
        // coins come only from settling: 101 less the floored 5% tax of 5.
        String output = run("join Alice", "join Bob", "bal Alice", "Alice: /market mailbox", "view Alice");
        assertShows(output, "Alice: 96 coins", "  9: OAK_LOG x1 Oak Log", "来源：上架过期返还");
        assertFalse(output.contains("DIAMOND"), output);
        // The diamond went to its top bidder, and the unbid log went back to its seller.
        assertShows(run("Bob: /market mailbox", "view Bob"), "  9: DIAMOND x1 Diamond", "来源：拍卖成交");
        assertFalse(data().contains("listings:"));
    }

    @Test
    void claimingMailMovesItIntoTheInventory() {
        listByAlice("DIAMOND 4", "/market add coins 100");
        clickTwice("Alice", 19);
        // Claiming moves the four diamonds to inventory slot 0 and clears mailbox slot 9.
        String output = run("Alice: /market mailbox", "click Alice 9", "view Alice", "inv Alice");
        assertShows(output, "[Alice] 物品已从交易邮箱取出。", "Alice's inventory\n  0: DIAMOND x4 Diamond");
        assertFalse(output.contains("  9: DIAMOND"), output);
    }

    @Test
    void theMailboxOpensSaleAndPurchaseRecords() {
        listByAlice("DIAMOND 2", "/market add coins 100");
        clickTwice("Bob", 19);
        // In the mailbox, a left click on slot 49 opens the sale records and a right click opens
        // the purchase records. The sale shows 100, a tax of 5 and 95 received.
        assertShows(run("Alice: /market mailbox", "click Alice 49 left", "view Alice"), "views 出售记录 - 1",
                "  9: PAPER x1 [出售记录]", "物品：Diamond", "数量：2", "分区：金币市场", "成交价：100 金币", "税收：5 金币",
                "卖家实收：95 金币", "购买者：Bob");
        // Slot 45 returns from the records to the mailbox.
        assertShows(run("click Alice 45", "view Alice"), "views 交易邮箱 - 1");
        assertShows(run("Bob: /market mailbox", "click Bob 49 right", "view Bob"), "views 购买记录 - 1",
                "  9: PAPER x1 [购买收据]", "出售者：Alice");
    }

    @Test
    void listingsMailAndRecordsSurviveARestart() throws Exception {
        listByAlice("DIAMOND", "/market add coins 100");
        clickTwice("Bob", 19);
        // The display name carries a § colour code, and after the restart the plain output still
        // reads "Shiny".
        run("hand Alice IRON_INGOT 3 §bShiny", "Alice: /auction add point 40");
        stop();
        // Balances are not checked after this, because start empties the economy.
        start();
        run("join Alice", "join Bob");
        assertShows(run("Alice: /marketandauction", "click Alice 25", "view Alice"), "  9: IRON_INGOT x3 Shiny", "起拍价：40 点券");
        assertShows(run("Bob: /market mailbox", "view Bob"), "  9: DIAMOND x1 Diamond");
        assertShows(run("click Bob 49 right", "view Bob"), "出售者：Alice", "物品：Diamond");
        assertShows(run("Alice: /market mailbox", "click Alice 49 left", "view Alice"), "购买者：Bob");
    }

    @Test
    void consoleAndMissingPermissionsAreRefusedWithUsageAndCompletion() {
        assertShows(run("console /market mailbox"), "[console] This command can only be used by players.");
        // With the list permission off, "gems" gets the permission refusal, not the currency
        // message (checked at 264), so the permission test comes first.
        String output = run("join Alice", "hand Alice DIAMOND", "perm Alice marketandauction.list false",
                "Alice: /market add coins 5", "Alice: /market add gems 5", "perm Alice marketandauction.use false",
                "Alice: /marketandauction");
        assertShows(output, "[Alice] 你没有上架物品的权限！", "[Alice] 你没有使用该功能的权限！");
        assertFalse(output.contains("货币类型"), output);
        // With permissions back, a wrong currency, a negative price and an unknown subcommand each
        // get their own reply.
        output = run("perm Alice marketandauction.list true", "perm Alice marketandauction.use true",
                "Alice: /market add gems 5", "Alice: /market add coins -5", "Alice: /market list");
        assertShows(output, "[Alice] 货币类型只能是 coins 或 point！", "[Alice] 价格必须是正整数！",
                "[Alice] /market add <coins|point> [价格] - 上架手持物品");
        // A trailing space makes the last argument empty, because tab splits with limit −1. "P"
        // matches point regardless of case, and /marketandauction offers nothing.
        for (Map.Entry<String, String> tab : List.of(Map.entry("/market ", "add mailbox"), Map.entry("/auction ", "add"),
                Map.entry("/market m", "mailbox"), Map.entry("/auction add P", "point"), Map.entry("/marketandauction ", ""))) {
            assertEquals("completions: " + tab.getValue() + "\n", run("tab Alice " + tab.getKey()));
        }
    }

    @Test
    void clicksAndDragsInMarketScreensAreCancelled() {
        run("join Alice", "hand Alice DIAMOND", "Alice: /marketandauction");
        // A click on slot 20 or 60, and a drag that touches slot 10, are all cancelled while the
        // menu is open.
        assertShows(run("click Alice 20", "click Alice 60", "drag Alice 10 60"), "click cancelled\nclick cancelled\ndrag cancelled");
        // A drag over slots 60 and 61 only is let through.
        assertShows(run("drag Alice 60 61"), "drag allowed");
        assertShows(run("Alice: /market mailbox", "click Alice 30", "drag Alice 30"), "click cancelled\ndrag cancelled");
    }
}
