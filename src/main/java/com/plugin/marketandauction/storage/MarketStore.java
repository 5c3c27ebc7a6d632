/*
 * Keeps the market's listings, per-player mailboxes and per-player purchase and sale histories in
 * memory and mirrors them to market-data.yml in the plugin's data folder. The constructor loads
 * the file at once, and save rewrites the whole file from the maps. Every public method is
 * synchronized on the store, so callers mutate the shared maps under one lock, and methods that
 * return lists hand back new lists. Calling load replaces all in-memory state with the file's
 * contents, discarding unsaved changes. Malformed entries are skipped with a warning rather than
 * aborting the load.
 */
package com.plugin.marketandauction.storage;

import com.plugin.marketandauction.MarketAndAuctionMain;
import com.plugin.marketandauction.model.CurrencyType;
import com.plugin.marketandauction.model.Listing;
import com.plugin.marketandauction.model.ListingType;
import com.plugin.marketandauction.model.MailEntry;
import com.plugin.marketandauction.model.TradeRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class MarketStore {

    private final MarketAndAuctionMain plugin;
    private final File file;
    /**
     * Keyed by listing id. Insertion order is kept, which is the order getAllListings returns and
     * saveListings writes.
     */
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    /**
     * No player ever maps to an empty list: addMail always adds after creating, removeMail drops
     * the key when the list empties, and loadMailboxes stores only non-empty lists.
     */
    private final Map<UUID, List<MailEntry>> mailboxes = new LinkedHashMap<>();
    /**
     * addRecord keeps each list sorted newest first and trimmed. Lists read from the file stay in
     * file order and untrimmed until the next addRecord for that player.
     */
    private final Map<UUID, List<TradeRecord>> purchaseRecords = new LinkedHashMap<>();
    private final Map<UUID, List<TradeRecord>> saleRecords = new LinkedHashMap<>();

    /**
     * Loading happens here, so the store is populated before any caller can use it.
     */
    public MarketStore(MarketAndAuctionMain plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "market-data.yml");
        load();
    }

    public synchronized Listing getListing(String listingId) {
        return listings.get(listingId);
    }

    /**
     * Both type and currency must match. Results are ordered newest createdAt first; equal
     * timestamps keep insertion order because the stream sort is stable. The returned list is
     * unmodifiable.
     */
    public synchronized List<Listing> getListings(ListingType type, CurrencyType currencyType) {
        return listings.values().stream()
                .filter(listing -> listing.type() == type && listing.currency() == currencyType)
                .sorted(Comparator.comparingLong(Listing::createdAt).reversed())
                .toList();
    }

    /**
     * A copy, so callers can iterate without holding the lock.
     */
    public synchronized List<Listing> getAllListings() {
        return new ArrayList<>(listings.values());
    }

    /**
     * Replaces any listing with the same id, so the same call serves both creating and updating a
     * listing.
     */
    public synchronized void putListing(Listing listing) {
        listings.put(listing.id(), listing);
    }

    public synchronized Listing removeListing(String listingId) {
        return listings.remove(listingId);
    }

    /**
     * An unknown player yields an empty list, sorted newest first like the other readers.
     */
    public synchronized List<MailEntry> getMailbox(UUID playerId) {
        return mailboxes.getOrDefault(playerId, List.of()).stream()
                .sorted(Comparator.comparingLong(MailEntry::createdAt).reversed())
                .toList();
    }

    public synchronized void addMail(UUID playerId, MailEntry entry) {
        mailboxes.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(entry);
    }

    /**
     * Linear scan by id that removes only the first match. Returns null when the player has no
     * mailbox or no entry matches.
     */
    public synchronized MailEntry removeMail(UUID playerId, String mailId) {
        List<MailEntry> entries = mailboxes.get(playerId);
        if (entries == null) {
            return null;
        }

        for (int index = 0; index < entries.size(); index++) {
            MailEntry entry = entries.get(index);
            if (entry.id().equals(mailId)) {
                MailEntry removed = entries.remove(index);
                if (entries.isEmpty()) {
                    mailboxes.remove(playerId);
                }
                return removed;
            }
        }

        return null;
    }

    /**
     * The flag picks the map: true reads sales, false reads purchases.
     */
    public synchronized List<TradeRecord> getRecords(UUID playerId, boolean sale) {
        Map<UUID, List<TradeRecord>> source = sale ? saleRecords : purchaseRecords;
        return source.getOrDefault(playerId, List.of()).stream()
                .sorted(Comparator.comparingLong(TradeRecord::timestamp).reversed())
                .toList();
    }

    /**
     * The map is chosen by record.sale(), not by a parameter. Example: limit 3, three records
     * held, and an older one is added; it sorts to index 3 and subList(3, 4) clears it, so the new
     * record itself is dropped. A limit of 0 empties the list; the limit must not be negative,
     * since subList rejects a negative start.
     */
    public synchronized void addRecord(UUID playerId, TradeRecord record, int historyLimit) {
        Map<UUID, List<TradeRecord>> source = record.sale() ? saleRecords : purchaseRecords;
        List<TradeRecord> entries = source.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        entries.add(record);
        entries.sort(Comparator.comparingLong(TradeRecord::timestamp).reversed());

        if (entries.size() > historyLimit) {
            entries.subList(historyLimit, entries.size()).clear();
        }
    }

    /**
     * Clearing first means a missing file leaves the store empty instead of keeping stale entries.
     */
    public synchronized void load() {
        listings.clear();
        mailboxes.clear();
        purchaseRecords.clear();
        saleRecords.clear();

        if (!file.isFile()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        loadListings(yaml.getConfigurationSection("listings"));
        loadMailboxes(yaml.getConfigurationSection("mailboxes"));
        // Purchases and sales live under separate roots; the sale flag is not stored per record
        // but implied by which root it came from.
        loadRecords(yaml.getConfigurationSection("records.purchases"), purchaseRecords, false);
        loadRecords(yaml.getConfigurationSection("records.sales"), saleRecords, true);
    }

    /**
     * Building a fresh configuration means anything removed from the maps also disappears from the
     * file. An IOException is only logged, so callers cannot tell that saving failed.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        saveListings(yaml);
        saveMailboxes(yaml);
        saveRecords(yaml, "records.purchases", purchaseRecords);
        saveRecords(yaml, "records.sales", saleRecords);

        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save market-data.yml", exception);
        }
    }

    private void loadListings(ConfigurationSection section) {
        if (section == null) {
            return;
        }

        // Each child key is a listing id and becomes the map key.
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry == null) {
                continue;
            }

            try {
                ItemStack item = entry.getItemStack("item");
                // Entries without a real item are dropped silently, without a warning.
                if (item == null || item.getType().isAir()) {
                    continue;
                }

                // valueOf throws for an unknown enum name, and a missing seller-id gives "", which
                // UUID.fromString rejects; either way the catch below skips just this listing.
                // Missing longs read as 0.
                listings.put(id, new Listing(
                        id,
                        ListingType.valueOf(entry.getString("type", "MARKET")),
                        CurrencyType.valueOf(entry.getString("currency", "COINS")),
                        UUID.fromString(entry.getString("seller-id", "")),
                        entry.getString("seller-name", "Unknown"),
                        item,
                        entry.getLong("starting-price"),
                        entry.getLong("current-price"),
                        entry.getLong("created-at"),
                        entry.getLong("expires-at"),
                        parseUuid(entry.getString("highest-bidder-id")),
                        entry.getString("highest-bidder-name")
                ));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipped invalid listing " + id + ": " + exception.getMessage());
            }
        }
    }

    private void loadMailboxes(ConfigurationSection section) {
        if (section == null) {
            return;
        }

        for (String rawPlayerId : section.getKeys(false)) {
            try {
                // A key that is not a UUID throws IllegalArgumentException here, and the catch
                // skips that player's whole mailbox.
                UUID playerId = UUID.fromString(rawPlayerId);
                ConfigurationSection playerSection = section.getConfigurationSection(rawPlayerId);
                if (playerSection == null) {
                    continue;
                }

                List<MailEntry> entries = new ArrayList<>();
                for (String mailId : playerSection.getKeys(false)) {
                    ConfigurationSection entry = playerSection.getConfigurationSection(mailId);
                    if (entry == null) {
                        continue;
                    }

                    // Mail without a real item is dropped silently.
                    ItemStack item = entry.getItemStack("item");
                    if (item == null || item.getType().isAir()) {
                        continue;
                    }

                    entries.add(new MailEntry(
                            mailId,
                            item,
                            entry.getString("reason", ""),
                            entry.getLong("created-at")
                    ));
                }

                // Only non-empty lists are stored, keeping the mailbox invariant.
                if (!entries.isEmpty()) {
                    mailboxes.put(playerId, entries);
                }
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipped invalid mailbox UUID: " + rawPlayerId);
            }
        }
    }

    private void loadRecords(ConfigurationSection section, Map<UUID, List<TradeRecord>> target, boolean sale) {
        if (section == null) {
            return;
        }

        for (String rawPlayerId : section.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(rawPlayerId);
                ConfigurationSection playerSection = section.getConfigurationSection(rawPlayerId);
                if (playerSection == null) {
                    continue;
                }

                List<TradeRecord> records = new ArrayList<>();
                for (String recordId : playerSection.getKeys(false)) {
                    ConfigurationSection entry = playerSection.getConfigurationSection(recordId);
                    if (entry == null) {
                        continue;
                    }

                    long price = entry.getLong("price");
                    long tax = entry.getLong("tax", 0L);
                    // Entries lacking "received" get price minus tax, floored at zero: price 100,
                    // tax 10 gives 90; price 100, tax 150 gives 0.
                    long received = entry.contains("received") ? entry.getLong("received") : Math.max(0L, price - tax);

                    // An unknown enum name in any one record throws out of the inner loop, so the
                    // catch discards every record for that player, not just the bad one.
                    records.add(new TradeRecord(
                            recordId,
                            sale,
                            ListingType.valueOf(entry.getString("listing-type", "MARKET")),
                            CurrencyType.valueOf(entry.getString("currency", "COINS")),
                            entry.getString("item-name", "Unknown"),
                            entry.getInt("amount", 1),
                            price,
                            tax,
                            received,
                            entry.getString("other-player", "Unknown"),
                            entry.getLong("timestamp")
                    ));
                }

                // Records are kept in file order; getRecords sorts on each read.
                if (!records.isEmpty()) {
                    target.put(playerId, records);
                }
            } catch (RuntimeException ignored) {
                plugin.getLogger().warning("Skipped invalid trade records for " + rawPlayerId);
            }
        }
    }

    private void saveListings(YamlConfiguration yaml) {
        for (Listing listing : listings.values()) {
            // The listing id is a path segment, matching the keys loadListings reads back.
            String path = "listings." + listing.id();
            yaml.set(path + ".type", listing.type().name());
            yaml.set(path + ".currency", listing.currency().name());
            yaml.set(path + ".seller-id", listing.sellerId().toString());
            yaml.set(path + ".seller-name", listing.sellerName());
            yaml.set(path + ".item", listing.item());
            yaml.set(path + ".starting-price", listing.startingPrice());
            yaml.set(path + ".current-price", listing.currentPrice());
            yaml.set(path + ".created-at", listing.createdAt());
            yaml.set(path + ".expires-at", listing.expiresAt());
            // Setting null leaves the key absent, so on reload parseUuid receives null and the
            // listing has no bidder.
            yaml.set(path + ".highest-bidder-id", listing.highestBidderId() == null ? null : listing.highestBidderId().toString());
            yaml.set(path + ".highest-bidder-name", listing.highestBidderName());
        }
    }

    private void saveMailboxes(YamlConfiguration yaml) {
        mailboxes.forEach((playerId, entries) -> {
            for (MailEntry entry : entries) {
                // Mail is nested under the player's UUID string and the mail id, the layout
                // loadMailboxes expects.
                String path = "mailboxes." + playerId + "." + entry.id();
                yaml.set(path + ".item", entry.item());
                yaml.set(path + ".reason", entry.reason());
                yaml.set(path + ".created-at", entry.createdAt());
            }
        });
    }

    /**
     * rootPath must match the paths load passes to loadRecords, or the records will not be found
     * on the next load.
     */
    private void saveRecords(YamlConfiguration yaml, String rootPath, Map<UUID, List<TradeRecord>> records) {
        records.forEach((playerId, entries) -> {
            for (TradeRecord entry : entries) {
                String path = rootPath + "." + playerId + "." + entry.id();
                yaml.set(path + ".listing-type", entry.listingType().name());
                yaml.set(path + ".currency", entry.currency().name());
                yaml.set(path + ".item-name", entry.itemName());
                yaml.set(path + ".amount", entry.amount());
                yaml.set(path + ".price", entry.price());
                yaml.set(path + ".tax", entry.tax());
                yaml.set(path + ".received", entry.received());
                yaml.set(path + ".other-player", entry.otherPlayer());
                yaml.set(path + ".timestamp", entry.timestamp());
            }
        });
    }

    /**
     * Null or blank means no bidder. A non-blank malformed value throws, and loadListings' catch
     * then skips the whole listing.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return UUID.fromString(raw);
    }
}
