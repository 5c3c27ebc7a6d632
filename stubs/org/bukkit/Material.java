/* Stand-in for the Paper API, which no registry serves: the item types the plug-in names, and a few to sell. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), STONE(true), OAK_LOG(true), GOLD_BLOCK(true), DIAMOND_BLOCK(true), CHEST(true), TORCH(true),
    BARRIER(true), GRAY_STAINED_GLASS_PANE(true), LIGHT_GRAY_STAINED_GLASS_PANE(true),
    DIAMOND(false), IRON_INGOT(false), EMERALD(false), PAPER(false), ARROW(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Every type here can be held as an item. */
    public boolean isItem() {
        return true;
    }

    public String translationKey() {
        return (block ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }

    /** Reads "diamond", "minecraft:diamond" or "DIAMOND"; an unknown name gives null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
