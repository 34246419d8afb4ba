/*
 * Exercises the calls a host makes on a device that has no server: renaming, writing one element
 * of an array param, serving bundled resources by number, restoring saved values and creating a
 * hidden device. Each resource answer is compared byte for byte with the file it is read from,
 * loaded through the device class's resource path.
 */
package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.OIDUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** What the host calls on a device, with no server needed. */
class HostCallsTest extends OfflineDeviceFixture
{
	@Test
	void deviceNameAndIndexedChanges() throws Exception
	{
		device.requestParamChange(device.locateParam("xprn.devicename"), "Wall Graphics");
		assertEquals("Wall Graphics", device.locateParam("0xFF01").getValue(0));
		assertEquals("Wall Graphics", device.locateParam("xprn.devicename").getValue(0));

		// Only index 1 of the three-element 0xFF16 changes; the other two stay empty strings.
		device.requestParamChange(device.locateParam("0xFF16"), 1, "note");
		assertArrayEquals(new String[] { "", "note", "" }, device.locateParam("0xFF16").getValue());

		// without 0xFF01 the product name is shown, without both the node-name setting
		device.getParams().delete(device.locateParam("0xFF01"));
		// setDeviceName is called by hand after each delete, so that xprn.devicename is worked out
		// again from whatever name params are left.
		device.getPanelInterface().setDeviceName();
		assertEquals("XPression", device.locateParam("xprn.devicename").getValue(0));
		device.getParams().delete(device.locateParam("0x0105"));
		device.getPanelInterface().setDeviceName();
		assertEquals("Studio A", device.locateParam("xprn.devicename").getValue(0));
	}

	private byte[] resource(String name) throws Exception
	{
		try (InputStream in = XPressionDevice.class.getResourceAsStream("files/" + name))
		{
			return in.readAllBytes();
		}
	}

	@Test
	void externalObjectsServeTheResourcesAndTheMaterialsList() throws Exception
	{
		Map<Integer, String> files = new HashMap<>();
		files.put(241, "xpression_16.png");
		files.put(1, "device_tree.xml");
		files.put(2, "xpression_wWidgets.grid");
		files.put(3, "testpattern.grid");
		files.put(10, "widgets/allXPressionWidgets.widgetdescriptors");
		// Ids 208 to 217 map in order onto these names; an empty name marks an id that is not
		// checked, so 209, 210 and 211 are skipped.
		String[] icons = { "cue", "", "", "", "config", "close", "nolicense", "add", "control-eject", "control-resume" };
		for (int id = 208; id <= 217; id++)
		{
			if (!icons[id - 208].isEmpty())
			{
				files.put(id, "icons/" + icons[id - 208] + ".png");
			}
		}
		for (Map.Entry<Integer, String> e : files.entrySet())
		{
			assertArrayEquals(resource(e.getValue()), device.getExternalObject(e.getKey()).getBytes(0), e.getValue());
		}
		// Id 4 has no object behind it and returns null.
		assertNull(device.getExternalObject(4));
		// Id 11 holds the materials list, which, with no server, contains a quoted No Materials
		// entry.
		assertTrue(new String(device.getExternalObject(11).getBytes(0), StandardCharsets.UTF_8).contains("\"No Materials\""));

		// With the touch and narrow properties set, ids 2, 3 and 10 serve the tall-aspect files
		// instead; the finally block clears both properties so that other tests see the normal
		// layouts.
		System.setProperty("gear.touch", "true");
		System.setProperty("gear.narrow", "true");
		try
		{
			assertArrayEquals(resource("xpression_wWidgetsTallAspect.grid"), device.getExternalObject(2).getBytes(0));
			assertArrayEquals(resource("testpatternTallAspect.grid"), device.getExternalObject(3).getBytes(0));
			assertArrayEquals(resource("widgets/allXPressionWidgetsTallAspect.widgetdescriptors"), device.getExternalObject(10).getBytes(0));
		}
		finally
		{
			System.clearProperty("gear.touch");
			System.clearProperty("gear.narrow");
		}
	}

	@Test
	void savedValuesAreRestored() throws Exception
	{
		Map<String, Object> saved = new HashMap<>();
		saved.put("xprn.addtakeitem.clip", "clip-outro");
		saved.put("xprn.refreshclips", "1");
		saved.put("0xFF16", Arrays.asList("a", "b", "c"));
		// The saved map also holds an oid that has no param, and the other values must still be
		// restored around it.
		saved.put("no.such.param", "x");
		device.restorePersistentValues(saved);
		assertEquals("clip-outro", device.locateParam("xprn.addtakeitem.clip").getValue(0));
		// The saved string "1" comes back as the integer 1.
		assertEquals(1, device.locateParam("xprn.refreshclips").getValue(0));
		// 0xFF16 is looked up here by its numeric oid through getParam, and its list is restored
		// as a three-element array.
		assertArrayEquals(new String[] { "a", "b", "c" }, device.getParam(OIDUtils.getFrom(0xFF16)).getValue());
	}

	@Test
	void hiddenDeviceSetsItsHiddenParam() throws Exception
	{
		// Param 65291 reads 0 on the fixture's device and 1 on a device created with hideDevice
		// true.
		assertEquals(0, device.locateParam(65291).getValue(0));
		// This second device gets its own free port and is closed here, because the fixture closes
		// only its own device.
		XPressionDevice hidden = deviceWithoutServer(true);
		try
		{
			assertEquals(1, hidden.locateParam(65291).getValue(0));
		}
		finally
		{
			hidden.close();
		}
	}
}
