/*
 * Outcome of a market action, a success flag plus a chat message; the String factories parse
 * §-style legacy colour codes into a Component.
 */
package com.plugin.marketandauction.service;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public record ActionResult(boolean success, Component message) {
    public static ActionResult ok(String message){return ok(LegacyComponentSerializer.legacySection().deserialize(message));}
    public static ActionResult ok(Component message){return new ActionResult(true,message);}
    public static ActionResult fail(String message){return fail(LegacyComponentSerializer.legacySection().deserialize(message));}
    public static ActionResult fail(Component message){return new ActionResult(false,message);}
}
