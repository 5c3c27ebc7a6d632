/*
 * Converts item display names to storable strings and back. serializeName writes the name as
 * Adventure JSON prefixed with "json:". deserializeName reverses that, falls back to a
 * translatable material name when the text matches an item material, and otherwise parses the text
 * as legacy section-code text, with a fixed placeholder for null.
 */
package com.plugin.marketandauction.gui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemText {
    private static final String JSON_PREFIX = "json:";

    private ItemText() {
    }

    public static Component displayName(ItemStack item) {
        return item.effectiveName();
    }

    public static String serializeName(ItemStack item) {
        return JSON_PREFIX + GsonComponentSerializer.gson().serialize(displayName(item));
    }

    public static Component deserializeName(String name) {
        if (name != null && name.startsWith(JSON_PREFIX)) {
            try {
                return GsonComponentSerializer.gson().deserialize(name.substring(JSON_PREFIX.length()));
            } catch (RuntimeException ignored) {
                // Not valid JSON; fall through to the plain-text handling below.
            }
        }

        if (name != null) {
            // Spaces become underscores before the lookup, so "diamond sword" resolves to the same
            // material as "diamond_sword".
            Material material = Material.matchMaterial(name.replace(' ', '_'));
            if (material != null && material.isItem()) {
                // A translatable component lets each client render the material name in its own
                // language.
                return Component.translatable(material.translationKey());
            }
        }

        return LegacyComponentSerializer.legacySection().deserialize(name == null ? "未知物品" : name);
    }
}
