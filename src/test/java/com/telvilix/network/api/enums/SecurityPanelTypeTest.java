/*
 * Checks that SecurityPanelType.getTypeFromAutoCfg reads the type from the low byte of auto_cfg.
 * Codes 0 to 14 are tried with 0x300 set above them, and each must give the type at that position
 * in the array.
 */
package com.telvilix.network.api.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SecurityPanelTypeTest {

    /** Only auto_cfg's low byte names the panel type; 0xA and codes past 0xE name none. */
    @Test
    public void thePanelTypeComesFromTheLowByteOfAutoCfg() {
        SecurityPanelType[] types = {SecurityPanelType.HONEYWELL, SecurityPanelType.HONEYWELL,
                SecurityPanelType.HONEYWELL, SecurityPanelType.HONEYWELL, SecurityPanelType.DSC, SecurityPanelType.GE,
                SecurityPanelType.DSC, SecurityPanelType.DSC, SecurityPanelType.USIG, SecurityPanelType.CONCORD, null,
                SecurityPanelType.GATEWAY, SecurityPanelType.SIMON, SecurityPanelType.CINCH, SecurityPanelType.HELIX};
        for (int code = 0; code < types.length; code++) {
            assertEquals("auto_cfg " + code, types[code], SecurityPanelType.getTypeFromAutoCfg(0x300 | code));
        }
        // 0x0F, one past the array, yields null.
        assertNull(SecurityPanelType.getTypeFromAutoCfg(0x0F));
        // 270 is 0x10E, whose low byte 0x0E gives HELIX with channel device.helix. 9 gives USIG,
        // whose channel is device.keypad.
        assertEquals("device.helix", SecurityPanelType.getTypeFromAutoCfg(270).getChannelName());
        assertEquals("device.keypad", SecurityPanelType.getTypeFromAutoCfg(9).getChannelName());
    }
}
