package com.obnenor.merge.game.decks;

public final class IdleFinishedSwitchMap {
    /**
     * IDLE is 1 and FINISHED is 2; other DeckController states read 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[DeckController.State.values().length];

    static {
        $EnumSwitchMapping$0[DeckController.State.IDLE.ordinal()] = 1;
        $EnumSwitchMapping$0[DeckController.State.FINISHED.ordinal()] = 2;
    }
}
