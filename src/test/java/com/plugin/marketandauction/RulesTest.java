/*
 * Checks the rules under the jobs with exact numbers: tax rounding, currency ranges, balance
 * checks, bid charges and refunds, the increment floor, inventory space, record trimming and
 * loading bad data. Each test uses a fresh server from ServerTest. configure restarts the server
 * with a config file of its own lines before a listing is made.
 */
package com.plugin.marketandauction;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class RulesTest extends ServerTest {
    @Test
    void taxIsFlooredAtTheCurrencysRate() {
        // Coins are taxed at 5% and points at 10%, and both are floored.
        listByAlice("DIAMOND", "/market add coins 199");
        clickTwice("Bob", 19);
        run("hand Alice DIAMOND", "Alice: /market add point 99");
        clickTwice("Bob", 23);
        // 199 × 5% = 9.95 is floored to 9, so Alice gets 190 coins. 99 × 10% = 9.9 is floored to
        // 9, so she gets 90 points. Bob pays the full 199 and 99.
        assertShows(run("bal Alice", "bal Bob"), "Alice: 190 coins, 90 point", "Bob: 801 coins, 901 point");
    }

    @Test
    void pointPricesAreCappedAndABidPastTheCapIsRefused() {
        // 2147483648 is one past the largest int, and the point balances are ints, so this point
        // price is refused. The diamond stays in Alice's hand.
        assertShows(listByAlice("DIAMOND", "/market add point 2147483648"), "[Alice] 价格必须是该货币支持范围内的正整数！");
        // The same number is accepted in coins, which are held as a long.
        assertShows(run("Alice: /market add coins 2147483648"), "[Alice] [上架成功] Diamond | 市场 | 价格：2147483648 金币");
        run("hand Alice DIAMOND", "Alice: /auction add point 2147483647");
        clickTwice("Bob", 25);
        // At a start of 2147483647 points, even the default raise of 1 would pass the cap, so the
        // confirm slot already shows a barrier.
        assertShows(run("view Bob"), "  2: BARRIER x1 无法确认加价", "价格超出货币支持范围");
        // Clicking the barrier refuses the bid, and neither of Bob's balances moves.
        assertShows(run("rename Bob 1000", "view Bob", "click Bob 2", "bal Bob"), "  2: BARRIER x1 无法确认加价",
                "确认后的点券价格超出支持范围", "[Bob] 确认后的点券价格超出支持范围", "Bob: 1000 coins, 1000 point");
    }

    @Test
    void aShortBalanceIsRefusedWithNothingTaken() {
        listByAlice("DIAMOND", "/market add coins 5000");
        assertShows(clickTwice("Carol", 19), "[Carol] 余额不足，购买失败！");
        // After the refused buy the listing stays and no coins move either way.
        assertShows(run("view Carol", "bal Carol", "bal Alice"), "  9: DIAMOND", "Carol: 1000 coins", "Alice: 0 coins");
        run("hand Alice DIAMOND", "Alice: /auction add coins 100");
        clickTwice("Carol", 21);
        // A raise of 5000 refuses the bid and leaves the auction at its starting price.
        assertShows(run("rename Carol 5000", "click Carol 2", "bal Carol", "view Carol"), "[Carol] 余额不足，出价失败！",
                "Carol: 1000 coins", "起拍价：100 金币");
    }

    @Test
    void bidsChargeOnlyTheRaiseRefundTheOutbidAndBlockWithdrawal() {
        listByAlice("DIAMOND", "/auction add coins 100");
        clickTwice("Bob", 21);
        // Bob's first bid of 10 costs the full 110, which leaves 890.
        run("rename Bob 10", "click Bob 2");
        clickTwice("Bob", 21);
        // 890 left would not cover a new total of 910, but the raise of 800 alone is paid.
        run("rename Bob 800", "click Bob 2");
        assertShows(run("bal Bob"), "Bob: 90 coins");
        clickTwice("Carol", 21);
        // Carol pays the full 915 (85 left), and Bob gets back the 910 he had put in, which brings
        // him to 1000.
        assertShows(run("rename Carol 5", "click Carol 2", "bal Bob", "bal Carol"), "当前价格：915 金币",
                "Bob: 1000 coins", "Carol: 85 coins");
        // Alice clicks her own bid-on auction once, and it is refused.
        assertShows(run("Alice: /marketandauction", "click Alice 21", "click Alice 9"), "[Alice] 已有玩家出价的拍卖品不能下架！");
    }

    @Test
    void aBidBelowTheMinimumIncrementIsRefused() throws Exception {
        // Only the increment is set in the config file.
        configure("auction-min-increment: 5\n");
        listByAlice("DIAMOND", "/auction add coins 100");
        clickTwice("Bob", 21);
        // The default raise offered equals the configured minimum: 100 + 5 = 105.
        assertShows(run("view Bob"), "  0: PAPER x1 5", "确认后价格：105 金币");
        // A raise of 3 is below 5, so it is blocked on the screen and refused on click, and
        // nothing is charged.
        assertShows(run("rename Bob 3", "view Bob", "click Bob 2", "bal Bob"), "  2: BARRIER x1 无法确认加价",
                "[Bob] 加价数量不能低于 5 金币", "Bob: 1000 coins");
    }

    @Test
    void claimingIntoAFullInventoryIsRefusedAndTheMailKept() {
        run("join Alice");
        for (int i = 0; i < 37; i++) {
            // Each round lists 64 logs and withdraws them, which makes 37 stacks of mail.
            run("hand Alice OAK_LOG 64", "Alice: /market add coins 1");
            clickTwice("Alice", 19);
        }
        run("Alice: /market mailbox");
        // The 36 claims fill the inventory through slot 35.
        for (int i = 0; i < 36; i++) run("click Alice 9");
        // The 37th claim is refused, and the stack stays in the mailbox at slot 9.
        assertShows(run("click Alice 9", "view Alice", "inv Alice"), "[Alice] 背包空间不足，无法领取！",
                "  9: OAK_LOG x64", "  35: OAK_LOG x64");
    }

    @Test
    void recordsAreTrimmedToTheRecordLimit() throws Exception {
        // With a limit of 10, the eleven purchases below keep only ten records.
        configure("record-limit: 10\n");
        listByAlice("DIAMOND", "/market add coins 1");
        clickTwice("Bob", 19);
        for (int i = 0; i < 10; i++) {
            run("hand Alice DIAMOND", "Alice: /market add coins 1");
            clickTwice("Bob", 19);
        }
        String output = run("Bob: /market mailbox", "click Bob 49 right", "view Bob");
        // Ten receipts fill slots 9 to 18, and nothing appears at slot 19.
        assertShows(output, "  18: PAPER x1 [购买收据]");
        assertFalse(output.contains("  19: PAPER"), output);
    }

    @Test
    void invalidEntriesInTheDataFileAreSkippedOnLoad() throws Exception {
        stop();
        // A far-off expiry keeps each listing from settling on start.
        String listing = "  %s:\n    currency: %s\n    seller-id: %s\n    seller-name: Alice\n    item: {type: %s, amount: 1}\n"
                + "    starting-price: 10\n    current-price: 10\n    expires-at: 9999999999999\n";
        String alice = Player.uuidOf("Alice").toString();
        // Only "good" is valid. The others carry an unknown currency, a seller id that is not a
        // UUID, and an AIR item. The one mailbox key is not a UUID.
        Files.writeString(pluginFile("market-data.yml"), "listings:\n"
                + String.format(listing, "good", "COINS", alice, "DIAMOND") + String.format(listing, "gems", "GEMS", alice, "OAK_LOG")
                + String.format(listing, "seller", "COINS", "nobody", "OAK_LOG") + String.format(listing, "air", "COINS", alice, "AIR")
                + "mailboxes:\n  not-a-uuid:\n    m: {item: {type: OAK_LOG}, reason: x, created-at: 0}\n");
        start();
        // The market and the mailbox show only the valid diamond.
        String output = run("join Alice", "Alice: /marketandauction", "click Alice 19", "view Alice", "Alice: /market mailbox", "view Alice");
        assertShows(output, "  9: DIAMOND x1 Diamond");
        assertFalse(output.contains("OAK_LOG"), output);
    }
}
