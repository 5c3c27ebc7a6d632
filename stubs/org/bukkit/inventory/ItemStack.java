/*
 * Stand-in for the Paper API, which no registry serves: a stack of one item type with its name and
 * lore. It is saved as type, amount, and the name and lore as JSON text.
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return 64;
    }

    /** A copy: changes count once it is set back. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
        return true;
    }

    /** The display name, or else the translatable name of the type. */
    public Component effectiveName() {
        return meta.hasDisplayName() ? meta.displayName() : Component.translatable(type.translationKey());
    }

    /** The same type, name and lore, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta.hasDisplayName()) map.put("name", JSON.serialize(meta.displayName()));
        if (meta.hasLore()) map.put("lore", meta.lore().stream().map(JSON::serialize).toList());
        return map;
    }

    /** An unknown type reads back as air. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        ItemStack item = new ItemStack(type == null ? Material.AIR : type,
                map.get("amount") instanceof Number number ? number.intValue() : 1);
        if (map.get("name") instanceof String name) item.meta.displayName(JSON.deserialize(name));
        if (map.get("lore") instanceof List<?> lore) {
            item.meta.lore(lore.stream().map(line -> JSON.deserialize(String.valueOf(line))).toList());
        }
        return item;
    }
}
