/* Stand-in for the Paper API, which no registry serves: a chat line, fired off the main thread. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class AsyncChatEvent {
    private final Player player;
    private final Component message;
    private volatile boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** A cancelled line is shown to nobody. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
