/*
 * Checks that a frame with no devices reports status 3 and the text saying it has no XPression
 * devices.
 */
package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XPressionFrameTest
{
	@Test
	void frameWithoutDevicesReportsNoDevices()
	{
		XPressionFrame frame = new XPressionFrame();
		assertEquals(3, frame.getStatus());
		assertEquals("No XPression devices", frame.getStatusText());
	}
}
