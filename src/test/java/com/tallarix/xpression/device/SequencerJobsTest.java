package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Take items, their fields, their published fields, new, moved and deleted items. */
class SequencerJobsTest extends ServerFixture
{
	@Test
	void takeCueAndTakeOffline() throws Exception
	{
		set("xprn.sequenceitem.take10.takeonline", 1);
		awaitValue("xprn.sequencerlist.1.state", "online");
		// The takeonline param follows the item's state, reading 1 once the item is online and 0
		// once it is offline again.
		awaitValue("xprn.sequenceitem.take10.takeonline", 1);
		set("xprn.sequenceitem.take10.takeonline", 0);
		awaitValue("xprn.sequenceitem.take10.state", "");
		awaitValue("xprn.sequenceitem.take10.takeonline", 0);

		command("cmds.cue", "takeid", 11);
		// Cueing sets the state to cued, and a later take moves it on to online.
		awaitValue("xprn.sequencerlist.2.state", "cued");
		command("cmds.take", "takeid", 11);
		awaitValue("xprn.sequencerlist.2.state", "online");
		command("cmds.takeoffline", "takeid", 11);
		awaitValue("xprn.sequencerlist.2.state", "");

		// a group's take id takes the group's first item
		set("itemtotake", 2);
		// itemtotake is set to 2, and it is take 20 in row 4 that goes online.
		awaitValue("xprn.sequencerlist.4.state", "online");
	}

	@Test
	void editNameLayerAndFramebuffer() throws Exception
	{
		set("xprn.sequenceitem.take10.name", "Anchor");
		awaitValue("xprn.sequencerlist.1.name", "Anchor");
		set("xprn.sequencerlist.2.layer", 4);
		awaitValue("xprn.sequenceitem.take11.layer", 4);
		// a clip's framebuffer goes as its server channel, which is what a clip shows
		set("xprn.sequenceitem.take20.framebuffer", 3);
		awaitValue("xprn.sequencerlist.4.framebuffer", 3);
	}

	@Test
	void editPublishedFields() throws Exception
	{
		String name = "xprn.publishedfields.take10.NameText.";
		String face = "xprn.publishedfields.take10.Plate.material_Front";
		set(name + "text", "John Roe");
		awaitValue(name + "text", "John Roe");
		set(face, "Red");
		awaitValue(face, "Red");
		set(face, "#ff0000");
		// The material param accepts a material name, a colour value, an image path and the
		// default material alike, and echoes each back.
		awaitValue(face, "#ff0000");
		set(face, "C:/images/plate.png");
		awaitValue(face, "C:/images/plate.png");
		set(face, "Default Scene Material");
		awaitValue(face, "Default Scene Material");
		set(name + "position_x", 250f);
		awaitValue(name + "position_x", 250f);
		// Changing position_x leaves position_y at its earlier -300.
		assertEquals(-300f, value(name + "position_y"));
		set(name + "scale_z", 2f);
		awaitValue(name + "scale_z", 2f);
		set("xprn.publishedfields.take10.Plate.texturepos_y", 0.5f);
		awaitValue("xprn.publishedfields.take10.Plate.texturepos_y", 0.5f);
		set("xprn.publishedfields.take10.Plate.texturescale_x", 3f);
		awaitValue("xprn.publishedfields.take10.Plate.texturescale_x", 3f);
		set(name + "visibility", 0);
		awaitValue(name + "visibility", 0);
		set("xprn.publishedfields.take10.DL_Key.Row", "7");
		awaitValue("xprn.publishedfields.take10.DL_Key.Row", "7");
	}

	@Test
	void createMoveAndDeleteTakeItems() throws Exception
	{
		command("cmds.create_take_from_scene", "sceneid", 101, "groupid", 2);
		// Each created item's id shows in lastidcreated, here 21 and then 22, so the test can
		// address the new item by its id.
		awaitValue("xprn.lastidcreated", 21);
		awaitValue("xprn.sequenceitem.take21.group", "Clips");
		// A take made from scene 101 gets that scene's name, Lower Third.
		assertEquals("Lower Third", value("xprn.sequenceitem.take21.name"));

		command("cmds.create_take_from_clip", "clipid", "clip-outro", "groupid", 1, "takename", "Outro Take");
		awaitValue("xprn.lastidcreated", 22);
		awaitValue("xprn.sequenceitem.take22.name", "Outro Take");
		awaitValue("xprn.sequenceitem.take22.group", "Show");

		command("cmds.move_take_to_group", "takeid", 22, "groupid", 2);
		awaitValue("xprn.sequenceitem.take22.group", "Clips");

		command("cmds.delete_take", "takeid", 22);
		await(() -> device.locateParam("xprn.sequenceitem.take22.name") == null, "take 22 gone");
		// The five rows from the start plus the two created items make seven, so deleting one
		// leaves six.
		await(() -> device.locateParam("xprn.sequencerlist").getElementCount() == 6, "one row less");
	}
}
