package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.Param;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Connecting to the server stand-in, its licence answer, its pushed events and the message listeners that hear it. */
class ConnectTest extends ServerFixture
{
	@Test
	void connectFillsTheServersStateIntoParams()
	{
		assertTrue(device.isOnline());
		assertEquals("XPression RPC", value("xprn.rpcversion.name"));
		assertEquals(10, value("xprn.rpcversion.majorversion"));
		assertEquals("Demo", value("xprn.project.0.name"));
		assertEquals("Output 2", value("xprn.outputs.1.name"));
		assertEquals("none", value("xprn.tesseramode"));
		// Tessera sources appear as one array param holding their names in order.
		assertArrayEquals(new String[] { "Camera A", "Camera B" }, device.locateParam("xprn.tesserasource").getValue());
		assertEquals(5, device.locateParam("xprn.sequencerlist").getElementCount());
		assertEquals("Anchor Name", value("xprn.sequencerlist.1.name"));
		assertEquals("Lower Third", value("xprn.sequenceitem.take10.scenename"));
		assertEquals("Jane Doe", value("xprn.publishedfields.take10.NameText.text"));
		// Position values from the server arrive as floats, so the expected value is written -300f
		// for the equals check to match.
		assertEquals(-300f, value("xprn.publishedfields.take10.NameText.position_y"));
		assertEquals(1, value("xprn.publishedfields.take10.NameText.visibility"));
		assertEquals("1", value("xprn.publishedfields.take10.DL_Key.Row"));
		Param<?> face = device.locateParam("xprn.publishedfields.take10.Plate.material_Front");
		assertEquals("Gold", face.getValue(0));
		String[] choices = ((ConstraintStringChoice) face.getConstraint()).getChoices();
		// The order of the choices is not fixed, so they are sorted before comparing.
		Arrays.sort(choices);
		assertArrayEquals(new String[] { "Default Scene Material", "Gold", "Red" }, choices);
		assertEquals(101, value("xprn.scene.0.uid"));
		// Each scene list entry joins the name and the uid in brackets with two spaces between
		// them.
		assertArrayEquals(new String[] { "Full Screen  (102)", "Lower Third  (101)" }, device.locateParam("xprn.scenelist").getValue());
		assertEquals(102, value("xprn.addtakeitem.scene"));
		assertEquals(1, value("xprn.addtakeitem.group"));
		assertEquals("localhost", value("xprn.clipserverinfo.host"));
		assertEquals("Outro", value("xprn.clips.1.name"));
		assertEquals(2, device.locateParam("xprn.cliplist").getElementCount());
		assertEquals("clip-intro", value("xprn.addtakeitem.clip"));
	}

	@Test
	void unlicensedServerSetsTheAlarm()
	{
		assertEquals(0, value("xprn.licensed"));
		assertEquals("No XPression license: this server stand-in never grants one", value("xprn.licensemessage"));
		// Without a licence, the device status is 1 and AlarmStatus is 2.
		assertEquals(1, device.getStatus());
		assertEquals(2, value("AlarmStatus"));
	}

	@Test
	void pushedStateCountdownAndDeleteReachTheParams()
	{
		command("cmds.take", "takeid", 10);
		// Each awaitValue polls until its value is seen, so the item countdown of 2 and then the
		// list row countdown of 1 must each show up within the timeout.
		awaitValue("xprn.sequencerlist.1.state", "online");
		awaitValue("xprn.sequenceitem.take10.countdown", "2");
		awaitValue("xprn.sequencerlist.1.countdown", "1");

		command("cmds.delete_take", "takeid", 10);
		// A deleted take's params are removed rather than blanked, so locateParam returning null
		// marks the delete as done; row 1 of the sequencer list then holds Full Title.
		await(() -> device.locateParam("xprn.sequenceitem.take10.name") == null, "take 10 params gone");
		await(() -> device.locateParam("xprn.publishedfields.take10.NameText.text") == null, "take 10 fields gone");
		awaitValue("xprn.sequencerlist.1.name", "Full Title");
	}

	@Test
	void messageListenersHearServerRepliesUntilRemoved()
	{
		List<String> heard = new CopyOnWriteArrayList<>();
		// The listener records the slot and the text of each message; a CopyOnWriteArrayList lets
		// the test read it while device threads add to it.
		XPressionDevice.IXPressionMessageListener listener = (slot, bytes) -> heard.add(slot + ":" + new String(bytes, StandardCharsets.UTF_8));
		device.addMessageListener(listener);
		command("cmds.take", "takeid", 10);
		// A message on slot 0 that contains take 10's execute path is taken as the reply to the
		// command just sent.
		await(() -> heard.stream().anyMatch(m -> m.startsWith("0:") && m.contains("itembyid/10/execute")), "the reply to the take");
		device.removeMessageListener(listener);
		command("cmds.take", "takeid", 11);
		// Waiting for take 11 to go online makes sure its reply has already come back before
		// checking that the removed listener heard nothing of it.
		awaitValue("xprn.sequencerlist.2.state", "online");
		assertTrue(heard.stream().noneMatch(m -> m.contains("itembyid/11/execute")));
	}
}
