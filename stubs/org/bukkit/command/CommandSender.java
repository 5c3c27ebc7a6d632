/* Stand-in for the Paper API, which no registry serves: a player or the console. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);

    /** Section-sign colour codes become the message's colours. */
    default void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }
}
