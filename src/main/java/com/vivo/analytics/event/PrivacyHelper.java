package com.vivo.analytics.event;

/**
 * The flavour of this SDK build and the packing of the pt_v column. This bundle is the domestic
 * flavour: not oversea, not the India product, and without the GDPR privacy mode (so stored events
 * are never cleared for it). pt_v keeps the privacy type in its high 16 bits and the index in the
 * low 16.
 */
public final class PrivacyHelper {
    private static final boolean OVERSEA_SDK = false;
    private static final boolean INDIA_PRODUCT = false;
    private static final boolean PRIVACY_MODE = false;

    private PrivacyHelper() {
    }

    public static boolean isOverseaSdk() {
        return OVERSEA_SDK;
    }

    public static boolean isOversea() {
        return OVERSEA_SDK;
    }

    public static boolean isIndiaProduct() {
        return INDIA_PRODUCT;
    }

    public static boolean isPrivacyMode() {
        return PRIVACY_MODE;
    }

    /**
     * Follows the privacy-mode switch.
     */
    public static boolean shouldClearEvents() {
        return PRIVACY_MODE;
    }

    /**
     * Type 2 and index 5 give 0x20005 (131077). The index keeps only its low 16 bits. getType
     * reads the value back unsigned, so types up to 0xFFFF round-trip.
     */
    public static int toValue(int type, int index) {
        return (type << 16) | (index & 0xFFFF);
    }

    public static int getType(int value) {
        return value >>> 16;
    }

    public static int getIndex(int value) {
        return value & 0xFFFF;
    }
}
