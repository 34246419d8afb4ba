package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnails, the param list and test patterns from the device's HTTP server. */
class HttpServerJobTest extends ServerFixture
{
	private String url(String pathAndQuery)
	{
		return "http://localhost:" + value("HTTPPort") + pathAndQuery;
	}

	private BufferedImage image(String pathAndQuery) throws IOException
	{
		return ImageIO.read(new URL(url(pathAndQuery)));
	}

	private String text(String pathAndQuery) throws IOException
	{
		try (InputStream in = new URL(url(pathAndQuery)).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void aRequestWithNothingToSendIsAnsweredNotFound() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url("/getThumbnailFor")).openConnection();
		// The read timeout makes a missing answer fail the test instead of hanging it.
		conn.setReadTimeout(5000);
		assertEquals(404, conn.getResponseCode());
	}

	@Test
	void thumbnailsParamListAndTestPatterns(@TempDir Path dir) throws Exception
	{
		assertEquals(320, image("/getThumbnailFor?id=10").getWidth(), "the server's drawing");
		// Unknown take 999 gets the 400-pixel-wide No Thumbnail image instead of an error.
		assertEquals(400, image("/getThumbnailFor?id=999").getWidth(), "the No Thumbnail image");

		String table = text("/getParamList?search=take11.Title");
		assertTrue(table.contains("oid=\"xprn.publishedfields.take11.Title.text\""));
		// The search only returns params whose oid contains the search text, so nothing from take
		// 10 is listed.
		assertTrue(!table.contains("take10"));

		// Stripe width 2, stripe height 1 and zoom 10 yield a 32 by 16 preview image.
		BufferedImage preview = image("/getTestPattern?stripewidth=2&stripeheight=1&zoom=10");
		assertEquals(32, preview.getWidth());
		assertEquals(16, preview.getHeight());

		String pattern = "&stripewidth=3&stripeheight=2&maxwidth=320&maxheight=160";
		// With 3 by 2 stripes inside 320 by 160, four files are written, one named for stripe 1,1
		// covering 320,160 to 480,320, and percentimagesgenerated reaches 100.
		assertEquals("Success", text("/generateImages?path=1&filename=" + dir + "&stripename=wall" + pattern));
		assertEquals(4, new File(dir.toString()).list().length);
		assertTrue(Files.exists(dir.resolve("wall_pattern_1_1__from_320_160_to_480_320.png")));
		assertEquals(100, value("percentimagesgenerated"));

		// A request with only maxwidth, and a stripe name with ../ in it, are both answered with
		// an ERROR text, and the folder still holds just the four earlier files.
		assertTrue(text("/generateImages?path=1&filename=" + dir + "&stripename=wall&maxwidth=100").startsWith("ERROR: "));
		assertTrue(text("/generateImages?path=1&filename=" + dir + "&stripename=../wall" + pattern).startsWith("ERROR: "));
		assertEquals(4, new File(dir.toString()).list().length);
	}
}
