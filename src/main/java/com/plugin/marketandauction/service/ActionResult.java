package com.plugin.marketandauction.service;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public record ActionResult(boolean success, Component message) {
    /**
     * The String overloads parse legacy section-sign colour codes such as "§a" into an Adventure
     * Component.
     */
    public static ActionResult ok(String m){return ok(LegacyComponentSerializer.legacySection().deserialize(m));}
    public static ActionResult ok(Component m){return new ActionResult(true,m);}
    public static ActionResult fail(String m){return fail(LegacyComponentSerializer.legacySection().deserialize(m));}
    public static ActionResult fail(Component m){return new ActionResult(false,m);}
}
