package com.elrotix;

class ScreenCachedEpisodes$4 {
    /**
     * Lookup array sized to the MessageID enum, one slot per constant. Every entry stays 0.
     */
    static final int[] $SwitchMap$com$elrotix$Messaging$MessageID = new int[Messaging.MessageID.values().length];
}
