/*
 * Checks the clip list against a local HTTP server that plays the clip store. A reply naming that
 * store's host and port makes the device fetch clips page by page, asking for each page by its
 * start index. The pages map decides each answer, so the test edits it between refreshes. This
 * shows that a missing or cut-off page leaves the list as it was, and that an empty result empties
 * it.
 */
package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/** The clip list, fetched page by page from the clip store that the server names. */
class ClipListTest extends OfflineDeviceFixture
{
	/** The clip store's answer to each start index; a missing one answers HTTP 500. */
	private final Map<Integer, String> pages = new ConcurrentHashMap<>();

	/** Clips from..to as an indented page of a store holding 25. */
	private static String page(int from, int to)
	{
		// The outer clip element always claims 25 clips, so serving 20 at index 0 and 5 at index
		// 20 is what lets the count reach 25.
		StringBuilder xml = new StringBuilder("<result>\n  <clip totalcount=\"25\">");
		for (int id = from; id <= to; id++)
		{
			xml.append("\n    <clip id=\"").append(id).append("\" guid=\"g").append(id).append("\"><name>c").append(id).append("</name></clip>");
		}
		return xml.append("\n  </clip>\n</result>").toString();
	}

	private int clipCount()
	{
		return device.locateParam("xprn.clips").getElementCount();
	}

	@Test
	void everyPageIsReadAndAFailedFetchKeepsTheList() throws Exception
	{
		HttpServer store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		store.createContext("/clipstore/getclips", exchange -> {
			// Takes the number after startindex= as the map key, so a query starting startindex=20
			// looks up pages.get(20); an index with no entry gets a one-byte body and status 500.
			String body = pages.get(Integer.parseInt(exchange.getRequestURI().getQuery().replaceAll("startindex=(\\d+).*", "$1")));
			byte[] bytes = body == null ? new byte[] { 'x' } : body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(bytes);
			}
		});
		store.start();
		try
		{
			pages.put(0, page(1, 20));
			pages.put(20, page(21, 25));
			// Feeding this clip server reply straight to the parser, with no XPression server
			// connected, is what points the device at the local store and starts the first fetch.
			new XPressionXMLParser(device.getCommandSender(), device.getPanelInterface(), null, device).handle(
					"<reply addr=\"/rpc/clips\" license=\"false\"><clipserverinfo><host>localhost</host><httpport>"
							+ store.getAddress().getPort() + "</httpport><httpssl>0</httpssl></clipserverinfo></reply>", null);
			assertEquals(25, clipCount(), "both pages, though the store indents its answer");

			pages.remove(20);
			device.requestParamChange(device.locateParam("xprn.refreshclips"), 1);
			assertEquals(25, clipCount(), "a page that fails to come keeps the list");
			// This page stops partway through its first clip element, so it cannot be read as a
			// whole.
			pages.put(20, "<result><clip totalcount=\"25\"><clip id=\"21\"");
			device.requestParamChange(device.locateParam("xprn.refreshclips"), 1);
			assertEquals(25, clipCount(), "a page cut short keeps the list");
			// Even after refreshes that fail, the refresh flag is put back to 0.
			assertEquals(0, device.locateParam("xprn.refreshclips").getValue(0));

			// A bare result element with no clip element at all leaves the list with zero rows.
			pages.put(0, "<result/>");
			device.requestParamChange(device.locateParam("xprn.refreshclips"), 1);
			assertEquals(0, clipCount(), "a store without clips");
		}
		finally
		{
			store.stop(0);
		}
	}
}
