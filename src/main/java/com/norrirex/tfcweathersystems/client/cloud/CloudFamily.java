/*
 * Lists the cloud families, each with a config key, a precipitation flag set only for nimbostratus
 * and cumulonimbus, and a fixed salt constant.
 */
package com.norrirex.tfcweathersystems.client.cloud;

public enum CloudFamily {
    CUMULUS("cumulus", false, 0x11E8_AAB3L),
    ALTOCUMULUS("altocumulus", false, 0x32F7_9DD5L),
    CIRRUS("cirrus", false, 0x54C6_2FF7L),
    NIMBOSTRATUS("nimbostratus", true, 0x76D3_5119L),
    /**
     * Its height band is where CloudController.strikePosition places lightning.
     */
    CUMULONIMBUS("cumulonimbus", true, 0x98A0_733BL);

    private final String configKey;
    private final boolean precipitation;
    private final long salt;

    CloudFamily(String configKey, boolean precipitation, long salt) {
        this.configKey = configKey;
        this.precipitation = precipitation;
        this.salt = salt;
    }

    public String configKey() { return configKey; }
    public boolean precipitation() { return precipitation; }
    public long salt() { return salt; }
}
