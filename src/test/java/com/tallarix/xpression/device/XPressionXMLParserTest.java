/*
 * Feeds versioninfo messages to a parser bound to the fixture's offline device, then checks the
 * licence params, the device status and the alarm status. An event and then several replies are
 * sent in turn, and each check depends on the state left by the message before it.
 */
package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XPressionXMLParserTest extends OfflineDeviceFixture
{
	@Test
	void licenceFollowsRepliesOnlyAndOnlyWhenItChanges() throws Exception
	{
		XPressionXMLParser parser = new XPressionXMLParser(device.getCommandSender(), device.getPanelInterface(), null, device);
		// This is an event, not a reply, so license=false leaves xprn.licensed at 1.
		parser.handle("<event addr=\"/rpc/versioninfo\" license=\"false\" msg=\"a\"><versioninfo><name>A</name></versioninfo></event>", null);
		assertEquals(1, device.locateParam("xprn.licensed").getValue(0));

		// A reply with license false sets licensed to 0, copies msg into the licence message and
		// puts the device in status 1.
		parser.handle("<reply addr=\"/rpc/versioninfo\" license=\"false\" msg=\"Expired\"><versioninfo><name>B</name></versioninfo></reply>", null);
		assertEquals(0, device.locateParam("xprn.licensed").getValue(0));
		assertEquals("Expired", device.locateParam("xprn.licensemessage").getValue(0));
		assertEquals(1, device.getStatus());

		// TRUE in capitals still counts as licensed, and with no msg attribute the message is
		// reset to empty.
		parser.handle("<reply addr=\"/rpc/versioninfo\" license=\"TRUE\"><versioninfo><name>C</name></versioninfo></reply>", null);
		assertEquals(1, device.locateParam("xprn.licensed").getValue(0));
		assertEquals("", device.locateParam("xprn.licensemessage").getValue(0));
		assertEquals(0, device.getStatus());
		assertEquals(0, device.locateParam("AlarmStatus").getValue(0));
	}
}
