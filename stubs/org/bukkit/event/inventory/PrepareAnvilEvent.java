/* Stand-in for the Paper API, which no registry serves: the anvil's result is being worked out. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends InventoryEvent {
    public PrepareAnvilEvent(AnvilView view) {
        super(view);
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) super.getView();
    }

    /** The result goes into slot 2. */
    public void setResult(ItemStack result) {
        getInventory().setItem(2, result);
    }
}
