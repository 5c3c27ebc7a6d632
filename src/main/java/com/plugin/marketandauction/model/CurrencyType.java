package com.plugin.marketandauction.model;

public enum CurrencyType {
    COINS("金币"),
    POINT("点券");

    private final String displayName;

    CurrencyType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Reads "coins" or "point" in any case. Anything else gives null.
     */
    public static CurrencyType from(String value) {
        for (CurrencyType type : values()) {
            if (type.name().equalsIgnoreCase(value)) return type;
        }
        return null;
    }
}
