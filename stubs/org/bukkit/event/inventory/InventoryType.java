/* Stand-in for the Paper API, which no registry serves. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), ANVIL(3), PLAYER(36);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int defaultSize() {
        return defaultSize;
    }
}
