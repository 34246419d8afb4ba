/*
 * Checks that an Output built from layers 5, 1 and another 1 lists layers -3 to 3 and then 5, each
 * number once and in ascending order.
 */
package com.tallarix.xpression.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OutputTest
{
	@Test
	void layersHoldMinusThreeToThreePlusOthersInOrderOnceEach()
	{
		OutputLayer one = new OutputLayer(1, "Lower Third", 10);
		Output output = new Output(0, "Output 1", "", Arrays.asList(new OutputLayer(5, "Bug", 12), one, new OutputLayer(1, "Other", 11)));
		List<Integer> numbers = new ArrayList<>();
		for (OutputLayer l : output.getLayers())
		{
			numbers.add(l.getLayer());
		}
		assertEquals(Arrays.asList(-3, -2, -1, 0, 1, 2, 3, 5), numbers);
		List<OutputLayer> layers = new ArrayList<>(output.getLayers());
		// Index 4 is layer 1, and the first layer given for 1 is kept, so "Other" is dropped;
		// index 5 is layer 2, which was not supplied and is created with take id 0 and an empty
		// scene name.
		assertSame(one, layers.get(4));
		assertEquals(0, layers.get(5).getTakeid());
		assertEquals("", layers.get(5).getSceneName());
	}
}
