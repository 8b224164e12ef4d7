package com.huawei.hms.petalspeed.mobileinfo.statusinfo;

/**
 * The SIM slots of a dual-SIM phone, each with its zero-based slot index.
 */
public enum SIMCard {
    SIM_CARD_1(0),
    SIM_CARD_2(1);

    public final int slotIndex;

    SIMCard(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    /**
     * Returns the card of the given slot index, or null for an index no slot has (for example -1,
     * SubscriptionManager.INVALID_SIM_SLOT_INDEX).
     */
    public static SIMCard getInstance(int slotIndex) {
        for (SIMCard simCard : values()) {
            if (simCard.slotIndex == slotIndex) {
                return simCard;
            }
        }
        return null;
    }
}
