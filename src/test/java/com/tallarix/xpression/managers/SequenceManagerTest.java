/*
 * Builds a SequenceManager with two take-id slots and checks how group ids map to their first
 * item, how clips are detected and how adding or deleting items changes the first item.
 */
package com.tallarix.xpression.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.xpression.model.SequenceItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SequenceManagerTest
{
	/**
	 * Builds an item from a take id, a group and a clip flag where 1 means clip; every other
	 * constructor argument is fixed.
	 */
	private static SequenceItem item(int takeid, int group, int isClip)
	{
		return new SequenceItem(takeid, "item" + takeid, "", "scene", 1, "", "", 0, 1, "", "", group, "", isClip);
	}

	@Test
	void groupRulesForFirstItemAndClips()
	{
		SequenceManager sm = new SequenceManager(null);
		// Slot 0 gets take id 1 and holds items 10 and 11, where 11 is a clip; slot 1 gets take id
		// 2 with no items.
		sm.updateTakeID(0, "1");
		sm.updateSequenceItems(0, new ArrayList<>(Arrays.asList(item(10, 1, 0), item(11, 1, 1))));
		sm.updateTakeID(1, "2");
		sm.updateSequenceItems(1, new ArrayList<>());

		assertEquals(10, sm.getFirstSequenceInGroup(1));
		// Group 2 has no items, so it answers its own id 2.
		assertEquals(2, sm.getFirstSequenceInGroup(2), "an empty group takes its own id");
		assertEquals(11, sm.getFirstSequenceInGroup(11), "an item id stays itself");
		assertTrue(sm.isSequenceItemAClip(11));
		assertFalse(sm.isSequenceItemAClip(1), "a group is never a clip");
		assertTrue(sm.itemExists(2));

		// Item 12 is in group 2, so after it is added that group answers 12 instead of its own id.
		sm.addTakeID(12, item(12, 2, 0));
		assertEquals(12, sm.getFirstSequenceInGroup(2));
		// Deleting 10 leaves 11 as the first item of group 1.
		sm.deleteSequenceWithTakeID(10);
		assertEquals(11, sm.getFirstSequenceInGroup(1));
		assertFalse(sm.itemExists(10));
	}
}
