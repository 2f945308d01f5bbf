package com.obnenor.merge.game.view;

public final class CardColorSwitchMap {
    /**
     * YELLOW is case 1 and NORMAL case 2; other colors read 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[CardPainter.CardColor.values().length];

    static {
        $EnumSwitchMapping$0[CardPainter.CardColor.YELLOW.ordinal()] = 1;
        $EnumSwitchMapping$0[CardPainter.CardColor.NORMAL.ordinal()] = 2;
    }
}
