/*
 * Builds PatternGenerator objects from name and value pairs on the fixture's offline device. It
 * checks how a stripe is divided into sub-images of whole cabinets and which PNG files a full
 * package writes.
 */
package com.tallarix.xpression.patternGenerator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.xpression.device.OfflineDeviceFixture;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatternGeneratorTest extends OfflineDeviceFixture
{
	/**
	 * Arguments come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
	 * the last name.
	 */
	private PatternGenerator generator(String... nameValues)
	{
		Map<String, String> args = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return new PatternGenerator(args, device);
	}

	@Test
	void subImagesCoverTheStripeWithWholeCabinets()
	{
		// A stripe of 7 by 2 cabinets with a sub-image limit of 500 by 330 gives sub-images of 3
		// by 2 cabinets, and covering it takes ceil(7/3) = 3 across and 2/2 = 1 down.
		PatternGenerator pg = generator("stripewidth", "7", "stripeheight", "2", "maxwidth", "500", "maxheight", "330");
		assertArrayEquals(new int[] { 3, 2 }, pg.getCabinetsInSubImage());
		assertArrayEquals(new int[] { 3, 1 }, pg.getNumSubImages(3, 2));
	}

	@Test
	void fractionalCabinetsAndColourFiles(@TempDir Path dir)
	{
		// cabinet 101 is the second of each row: half as wide; the second row is a quarter high
		PatternGenerator pg = generator("filename", dir.toString(), "stripename", "s", "stripewidth", "3", "stripeheight", "2",
				"fch", "101", "fcrh", "0.5", "fcv", "103", "fcrv", "0.25", "rgbw", "1");
		// With rgbw set to 1, the package writes a red, a green, a blue and a white file next to
		// the pattern file.
		assertEquals("Success", pg.getFullPackage());
		String[] files = dir.toFile().list();
		// File.list() has no fixed order, so the names are sorted before they are compared.
		Arrays.sort(files);
		// The area ends at 400 by 200, which matches 2.5 cabinets across and 1.25 rows down from
		// the fractional settings above.
		String area = "_0_0__from_0_0_to_400_200.png";
		assertArrayEquals(new String[] { "s_Blue" + area, "s_Green" + area, "s_Red" + area, "s_White" + area, "s_pattern" + area }, files);
	}
}
