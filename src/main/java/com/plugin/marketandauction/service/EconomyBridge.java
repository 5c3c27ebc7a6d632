/*
 * Wraps EcoManager for two currencies: coins are handled as long amounts, and points go through
 * int-only calls, so every point amount is range-checked against Integer.MAX_VALUE. Each method
 * looks the player up by UUID on every call. Zero and negative amounts are refused by take, canAdd
 * and add, so callers must skip zero transfers themselves.
 */
package com.plugin.marketandauction.service;

import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;
import com.plugin.marketandauction.model.CurrencyType;

import java.util.UUID;

public final class EconomyBridge {
    public long balance(UUID uuid, CurrencyType type) {
        EcoData data = EcoManager.getInstance().getByUuid(uuid);
        return type == CurrencyType.COINS ? data.getCoins() : data.getPoint();
    }

    public boolean take(UUID uuid, CurrencyType type, long amount) {
        return take(uuid, type, amount, "市场与拍卖交易支出");
    }

    public boolean take(UUID uuid, CurrencyType type, long amount, String reason) {
        if (amount <= 0) return false;
        EcoData data = EcoManager.getInstance().getByUuid(uuid);
        return type == CurrencyType.COINS
                ? data.takeCoins(amount, reason)
                : amount <= Integer.MAX_VALUE && data.takePoint((int) amount);
    }

    public boolean canAdd(UUID uuid, CurrencyType type, long amount) {
        if (amount <= 0) return false;
        long balance = balance(uuid, type);
        long maximum = type == CurrencyType.COINS ? Long.MAX_VALUE : Integer.MAX_VALUE;
        // Written as a subtraction so the check cannot overflow; e.g. a points balance of
        // 2,147,483,000 plus 1,000 fails because 2,147,483,647 − 1,000 = 2,147,482,647 is below
        // the balance.
        return amount <= maximum && balance <= maximum - amount;
    }

    public boolean add(UUID uuid, CurrencyType type, long amount) {
        return add(uuid, type, amount, "市场与拍卖交易收入");
    }

    public boolean add(UUID uuid, CurrencyType type, long amount, String reason) {
        // Passing canAdd guarantees a point amount fits an int, which makes the cast below safe.
        if (!canAdd(uuid, type, amount)) return false;
        EcoData data = EcoManager.getInstance().getByUuid(uuid);
        if (type == CurrencyType.COINS) data.addCoins(amount, reason);
        else data.addPoint((int) amount);
        return true;
    }
}
