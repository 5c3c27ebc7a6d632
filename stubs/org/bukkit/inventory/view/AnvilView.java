/*
 * Stand-in for the Paper API, which no registry serves: an open anvil. Its name field starts as
 * the plain name of the item in slot 0, as the game client does.
 */
package org.bukkit.inventory.view;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class AnvilView extends InventoryView {
    private String renameText;
    private int repairCost;
    private int repairItemCountCost;
    private int maximumRepairCost;

    public AnvilView(Inventory top, Player player) {
        super(top, player);
        ItemStack first = top.getItem(0);
        renameText = first == null ? "" : PlainTextComponentSerializer.plainText().serialize(first.effectiveName());
    }

    public String getRenameText() {
        return renameText;
    }

    /** The text the player typed into the name field. */
    public void setRenameText(String renameText) {
        this.renameText = renameText;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }

    public void setRepairItemCountCost(int repairItemCountCost) {
        this.repairItemCountCost = repairItemCountCost;
    }

    public void setMaximumRepairCost(int maximumRepairCost) {
        this.maximumRepairCost = maximumRepairCost;
    }
}
