/*
 * Stand-in for the CoinsAndPoint economy plug-in, which no registry serves: every player has one
 * coin balance and one point balance, kept in memory and created at 0 on first use.
 */
package com.plugin.coinsandpoint.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EcoManager {
    private static final EcoManager INSTANCE = new EcoManager();

    private final Map<UUID, EcoData> accounts = new ConcurrentHashMap<>();

    private EcoManager() {
    }

    public static EcoManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in server empties the economy when it starts, as the balances are not saved.
     */
    public static void reset() {
        INSTANCE.accounts.clear();
    }

    public EcoData getByUuid(UUID uuid) {
        return accounts.computeIfAbsent(uuid, ignored -> new EcoData());
    }
}
