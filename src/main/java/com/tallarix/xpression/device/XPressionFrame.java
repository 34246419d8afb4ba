/*
 * Represents the XPression frame with a fixed node name and a constant primary identifier. It
 * reports itself as always online and overrides the inherited status and status text while it
 * holds no devices.
 */
package com.tallarix.xpression.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;

public class XPressionFrame extends GearFrame {
    public XPressionFrame() {
        super(new ConnectionSettings(new String[][]{{"node-name", "XPression"}}));
    }

    public String getPrimaryIdentifier() {
        return "com.tallarix.internal.xpression";
    }

    public String[] getSecondaryIdentifiers() {
        return null;
    }

    public boolean isOnline() {
        return true;
    }

    public String getHardwareIdentifier() {
        return null;
    }

    @Override
    public int getStatus() {
        int status = super.getStatus();

        // With no devices the inherited status is replaced by 3, paired with the matching text
        // below.
        if (getDevices().size() == 0) {
            status = 3;
        }

        return status;
    }

    @Override
    public String getStatusText() {
        String statusMessage = super.getStatusText();

        if (getDevices().size() == 0) {
            statusMessage = "No XPression devices";
        }

        return statusMessage;
    }
}
