/*
 * Stand-in for the CoinsAndPoint economy plug-in: one player's balances. A take that the balance
 * cannot cover changes nothing and answers false.
 */
package com.plugin.coinsandpoint.economy;

public final class EcoData {
    private long coins;
    private int point;

    public synchronized long getCoins() {
        return coins;
    }

    public synchronized int getPoint() {
        return point;
    }

    public synchronized boolean takeCoins(long amount, String reason) {
        if (amount > coins) return false;
        coins -= amount;
        return true;
    }

    public synchronized boolean takePoint(int amount) {
        if (amount > point) return false;
        point -= amount;
        return true;
    }

    public synchronized void addCoins(long amount, String reason) {
        coins += amount;
    }

    public synchronized void addPoint(int amount) {
        point += amount;
    }
}
