package com.obnenor.merge.game;

public final class R$styleable {
    /**
     * Each group lists ascending values, and final fixes only the array reference, not its
     * elements.
     */
    public static final int[] attrGroupA = {2130903111, 2130903112, 2130903113, 2130903114};
    public static final int[] attrGroupB = {2130903270, 2130903271, 2130903272};
    public static final int[] attrGroupC = {2130903469, 2130903470};
    public static final int[] attrGroupD = {2130903100, 2130903106, 2130903384, 2130903600};

    private R$styleable() {
    }
}
