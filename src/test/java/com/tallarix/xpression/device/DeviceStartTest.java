/*
 * Starts a device with nothing listening on its port and checks that it still initialises. Every
 * param oid listed in the bundled device.ogjson must exist, and the node name fills both name
 * params. The device's own HTTP server answers while the device stays offline.
 */
package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.util.json.JsonParserUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeviceStartTest extends OfflineDeviceFixture
{
	@Test
	@SuppressWarnings("unchecked")
	void deviceStartsOfflineWithItsParamsNameAndHttpPort() throws Exception
	{
		assertTrue(device.isInitialized());
		String json;
		try (InputStream in = XPressionDevice.class.getResourceAsStream("files/device.ogjson"))
		{
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, Object> payload = (Map<String, Object>) JsonParserUtils.getDefault().jsonToMap(json).get("payload");
		// The oid list is read from the resource itself, so a param added there is checked without
		// changing the test.
		for (Object p : (List<Object>) payload.get("params"))
		{
			assertNotNull(device.locateParam((String) ((Map<String, Object>) p).get("oid")));
		}
		// Both 0xFF01 and xprn.devicename take the node-name setting given by
		// OfflineDeviceFixture.
		assertEquals("Studio A", device.locateParam("0xFF01").getValue(0));
		assertEquals("Studio A", device.locateParam("xprn.devicename").getValue(0));

		int httpPort = (Integer) device.locateParam("HTTPPort").getValue(0);
		// HTTPPort holds the port of the device's own web server, which answers a param list
		// search even with no XPression connection.
		try (InputStream in = new URL("http://localhost:" + httpPort + "/getParamList?search=HTTPPort").openStream())
		{
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("oid=\"HTTPPort\""));
		}
		assertFalse(device.isOnline());
	}
}
