package com.obnenor.merge.game.actions.position;

public final class PositionSwitchMap {
    /**
     * BELOW maps to 1 and CENTER to 2; any other anchor reads 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[Placement.Anchor.values().length];

    static {
        $EnumSwitchMapping$0[Placement.Anchor.BELOW.ordinal()] = 1;
        $EnumSwitchMapping$0[Placement.Anchor.CENTER.ordinal()] = 2;
    }
}
