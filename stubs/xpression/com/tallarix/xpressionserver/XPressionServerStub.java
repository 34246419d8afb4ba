/*
 * Stand-in for the XPression graphics server: a plain server that keeps a project in memory (from
 * an XML file), answers the plug-in's framed XML requests from it, changes it on commands and
 * pushes events when its state changes. It renders nothing but thumbnails, and it never grants
 * the licence: every reply carries license="false".
 */
package com.tallarix.xpressionserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPressionServerStub
{
	static final String LICENSE_MESSAGE = "No XPression license: this server stand-in never grants one";
	private static final String SEQUENCER_ITEM = "/rpc/sequencer/itembyid/";

	private final ServerSocket serverSocket;
	private final HttpServer clipStore;
	private final Document project;
	private final PrintStream out;
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final Map<Integer, Integer> countdowns = new HashMap<>();
	private final Timer timer = new Timer("countdown", true);
	private byte[] replyData;

	/**
	 * Arguments: port (0 for any), optional project file (default: the demo project), optional clip
	 * store port (default: any).
	 */
	public static void main(String[] args) throws Exception
	{
		XPressionServerStub server = new XPressionServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : null, args.length > 2 ? Integer.parseInt(args[2]) : 0, System.out);
		System.out.println("XPression server stand-in listening on port " + server.getPort()
				+ ", clip store on port " + server.clipStore.getAddress().getPort());
	}

	public XPressionServerStub(int port, String projectFile, int clipStorePort, PrintStream out) throws Exception
	{
		this.out = out;
		try (InputStream in = projectFile == null ? XPressionServerStub.class.getResourceAsStream("demo-project.xml")
				: new java.io.FileInputStream(projectFile))
		{
			project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		stripWhitespace(project.getDocumentElement());
		clipStore = HttpServer.create(new InetSocketAddress(clipStorePort), 0);
		clipStore.createContext("/clipstore/getclips", exchange -> {
			byte[] body = clipPage(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		clipStore.start();
		serverSocket = new ServerSocket(port);
		Thread acceptor = new Thread(this::acceptLoop, "xpression server");
		acceptor.start();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				countDown();
			}
		}, 1000, 1000);
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** Stops listening and drops every client. */
	public void close() throws IOException
	{
		timer.cancel();
		clipStore.stop(0);
		serverSocket.close();
		for (Client c : clients)
		{
			c.socket.close();
		}
	}

	private void acceptLoop()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Client c = new Client(serverSocket.accept());
				clients.add(c);
				Thread t = new Thread(c, "xpression client");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	/** One connected plug-in: reads request frames and answers each. */
	private class Client implements Runnable
	{
		private final Socket socket;
		private String token;

		Client(Socket socket)
		{
			this.socket = socket;
		}

		@Override
		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true)
				{
					int[] header = { readInt(in), readInt(in), readInt(in) };
					byte[] xml = new byte[header[1]];
					in.readFully(xml);
					if (header[2] == 1)
					{
						in.readFully(new byte[readInt(in)]);
					}
					handle(this, new String(xml, StandardCharsets.UTF_8));
				}
			}
			catch (IOException e)
			{
				clients.remove(this);
			}
		}

		synchronized void send(String xml, byte[] data)
		{
			try
			{
				byte[] body = xml.getBytes(StandardCharsets.UTF_8);
				ByteBuffer bb = ByteBuffer.allocate(12 + body.length + (data == null ? 0 : 4 + data.length)).order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(data == null ? body.length + 8 : body.length + 12 + data.length).putInt(body.length).putInt(data == null ? 0 : 1).put(body);
				if (data != null)
				{
					bb.putInt(data.length).put(data);
				}
				socket.getOutputStream().write(bb.array());
			}
			catch (IOException e)
			{
				clients.remove(this);
			}
		}
	}

	private static int readInt(DataInputStream in) throws IOException
	{
		return Integer.reverseBytes(in.readInt());
	}

	/** A request the server can't answer; the reply carries result="error" and the message. */
	private static class RequestError extends Exception
	{
		RequestError(String message)
		{
			super(message);
		}
	}

	private void handle(Client client, String request)
	{
		String reply;
		byte[] data;
		List<String> events = new ArrayList<>();
		synchronized (this)
		{
			String addr = "";
			try
			{
				Element cmd = parse(request);
				addr = cmd.getAttribute("addr");
				replyData = null;
				String body = answer(client, cmd.getAttribute("method"), addr, cmd, events);
				reply = "<reply addr=\"" + esc(addr) + "\" result=\"success\" license=\"false\" msg=\"" + esc(LICENSE_MESSAGE) + "\""
						+ (body == null ? "/>" : ">" + body + "</reply>");
			}
			catch (Exception e)
			{
				reply = "<reply addr=\"" + esc(addr) + "\" result=\"error\" license=\"false\" msg=\"" + esc(String.valueOf(e.getMessage())) + "\"/>";
			}
			data = replyData;
		}
		client.send(reply, data);
		push(events);
	}

	private void push(List<String> events)
	{
		for (String event : events)
		{
			for (Client c : clients)
			{
				c.send(event, null);
			}
		}
	}

	/** The reply's content for one request (null for an empty reply); events to push go in events. */
	private String answer(Client client, String method, String addr, Element cmd, List<String> events) throws Exception
	{
		boolean put = "put".equals(method);
		Matcher m;
		if (addr.equals("/rpc/authenticate"))
		{
			if (!put)
			{
				client.token = UUID.randomUUID().toString().replace("-", "");
				return "<token><version>1</version><token>" + client.token + "</token></token>";
			}
			if (client.token == null || !text(cmd, "token").equals(md5("XPRPC!" + client.token)))
			{
				throw new RequestError("Invalid token");
			}
			return null;
		}
		if (addr.equals("/rpc/versioninfo") || addr.equals("/rpc/tessera/sources") || addr.equals("/rpc/projects")
				|| addr.equals("/rpc/projects/byindex/0/materials") || addr.matches("/rpc/projects/byindex/0/scenes/?")
				|| addr.matches("/rpc/outputs(/state)?") || addr.matches("/rpc/sequencer/?"))
		{
			return xml(section(addr));
		}
		if (addr.equals("/rpc/tessera"))
		{
			return xml(section("mode"));
		}
		if (addr.startsWith("/rpc/projects/load/") || addr.startsWith("/rpc/projects/add/"))
		{
			// The file at this path is never read, unlike a real server, which loads the project
			// from it: only an entry named after the file, with version 0.0.0, is added. Scenes,
			// materials and the sequencer stay those of the in-memory project.
			String path = addr.substring(addr.indexOf('/', "/rpc/projects/".length()) + 1);
			if (addr.startsWith("/rpc/projects/load/"))
			{
				removeChildren(section("projects"));
			}
			Element p = project.createElement("project");
			p.setAttribute("name", path.replaceAll(".*[/\\\\]", "").replaceAll("\\.[^.]*$", ""));
			p.setAttribute("path", path);
			for (String a : new String[] { "majorversion", "minorversion", "revision" })
			{
				p.setAttribute(a, "0");
			}
			section("projects").appendChild(p);
			return xml(section("projects"));
		}
		if ((m = match("/rpc/projects/byindex/(\\d+)/close", addr)) != null)
		{
			Node p = elements(section("projects"), "project").get(Integer.parseInt(m.group(1)));
			p.getParentNode().removeChild(p);
			return xml(section("projects"));
		}
		if (addr.equals("/rpc/projects/closeall"))
		{
			removeChildren(section("projects"));
			return xml(section("projects"));
		}
		if ((m = match("/rpc/outputs/byindex/(\\d+)/clearlayer/(-?\\d+)", addr)) != null)
		{
			clearLayers(m.group(1), m.group(2), events);
			return xml(section("outputs"));
		}
		if ((m = match("/rpc/outputs/byindex/(\\d+)/clear", addr)) != null)
		{
			clearLayers(m.group(1), null, events);
			return xml(section("outputs"));
		}
		if (addr.equals("/rpc/outputs/clear"))
		{
			clearLayers(null, null, events);
			return xml(section("outputs"));
		}
		if ((m = match("/rpc/projects/byindex/0/scenes/byid/(\\d+)/addtosequencer", addr)) != null)
		{
			Element scene = find(section("scenes"), "scene", "uid", m.group(1));
			return xml(itemOnly(newItem(scene.getAttribute("name"), scene.getAttribute("name"), m.group(1), "0")));
		}
		if ((m = match("/rpc/clips/byguid/(.+)/addtosequencer", addr)) != null)
		{
			Element clip = find(section("clips"), "clip", "guid", m.group(1));
			return xml(itemOnly(newItem(text(clip, "name"), "", "0", "1")));
		}
		if (addr.equals("/rpc/clips"))
		{
			return "<clipserverinfo><host>localhost</host><httpport>" + clipStore.getAddress().getPort()
					+ "</httpport><httpssl>0</httpssl></clipserverinfo>";
		}
		if (addr.equals("/rpc/rosstalk"))
		{
			// The message is only written to the output stream. Unlike a real server, nothing here
			// acts on it, so it takes, cues or clears no item.
			out.println(text(cmd, "msg"));
			out.flush();
			return null;
		}
		if ((m = match(SEQUENCER_ITEM + "(\\d+)/(\\w*)(?:/(\\d+))?", addr)) != null)
		{
			return answerItem(find(section("sequencer"), "item", "id", m.group(1)), m.group(2), m.group(3), put, cmd, events);
		}
		throw new RequestError("Unknown request " + addr);
	}

	private String answerItem(Element item, String action, String argument, boolean put, Element cmd, List<String> events) throws Exception
	{
		switch (action)
		{
		case "publishedobjects":
			if (put)
			{
				applyPublishedObjects(item, first(cmd, "publishedObjects"));
			}
			return xml(child(item, "publishedobjects"));
		case "datalinqkeys":
			if (put)
			{
				for (Element key : elements(first(cmd, "datalinqkeys"), "key"))
				{
					for (Element stored : elements(child(item, "datalinqkeys"), "key"))
					{
						if (text(stored, "name").equals(key.getAttribute("name")))
						{
							first(stored, "value").setTextContent(text(key, "value"));
						}
					}
				}
			}
			return xml(child(item, "datalinqkeys"));
		case "thumbnail":
			replyData = thumbnail(item);
			return "<thumbnail/>";
		case "execute":
			takeOnline(item, events);
			return null;
		case "cue":
			setState(item, "cued", events);
			return null;
		case "takeoffline":
			takeOff(item, "", events);
			return null;
		case "addtogroup":
			Element group = find(section("sequencer"), "group", "id", argument);
			first(group, "items").appendChild(item);
			first(item, "groupid").setTextContent(argument);
			return null;
		case "delete":
			takeOff(item, "", events);
			item.getParentNode().removeChild(item);
			events.add("<event addr=\"" + SEQUENCER_ITEM + item.getAttribute("id") + "/delete\"/>");
			return null;
		case "":
			if (put)
			{
				for (Element field : elements(first(cmd, "item"), null))
				{
					Element stored = child(item, field.getTagName().toLowerCase());
					stored.setTextContent(field.getTextContent());
				}
			}
			return xml(itemOnly(item));
		default:
			throw new RequestError("Unknown item request " + action);
		}
	}

	/**
	 * Applies what the plug-in sends for one object: a field's new element replaces the stored one
	 * of the item with the same type; a material face is stored as its matid or value.
	 */
	private void applyPublishedObjects(Element item, Element sent)
	{
		for (Element object : elements(sent, "object"))
		{
			Element stored = find(child(item, "publishedobjects"), "object", "name", object.getAttribute("name"));
			for (Element field : elements(first(object, "items"), "item"))
			{
				for (Element storedField : elements(first(stored, "items"), "item"))
				{
					if (!storedField.getAttribute("type").replace(" ", "").equalsIgnoreCase(field.getAttribute("type").replace(" ", "")))
					{
						continue;
					}
					for (Element value : elements(field, null))
					{
						Element copy = (Element) project.importNode(value, true);
						if (value.getTagName().equals("face"))
						{
							String mtype = text(value, "mtype");
							copy = project.createElement("face");
							copy.setAttribute("name", value.getAttribute("name"));
							Element v = project.createElement("1".equals(mtype) ? "matid" : "value");
							v.setTextContent("1".equals(mtype) ? text(value, "matid") : "3".equals(mtype) ? text(value, "value") : text(value, "filename"));
							if (v.getTextContent().isEmpty())
							{
								v = project.createElement("matid");
								v.setTextContent("-1");
							}
							copy.appendChild(v);
						}
						Element old = find(storedField, copy.getTagName(), "face".equals(copy.getTagName()) ? "name" : null, copy.getAttribute("name"));
						storedField.replaceChild(copy, old);
					}
				}
			}
		}
	}

	/** The item goes on its output's layer; the item there before goes off. */
	private void takeOnline(Element item, List<String> events)
	{
		takeOff(item, "online", events);
		String output = text(item, "1".equals(text(item, "isclip")) ? "serverchannel" : "framebuffer");
		Element out = findOrNull(section("outputs"), "output", "index", output);
		if (out != null)
		{
			Element layer = findOrNull(out, "layer", "num", text(item, "layer"));
			if (layer == null)
			{
				layer = project.createElement("layer");
				layer.setAttribute("num", text(item, "layer"));
				((Element) layer.appendChild(project.createElement("primaryitem"))).setAttribute("takeid", "-1");
				out.appendChild(layer);
			}
			Element primary = first(layer, "primaryitem");
			Element previous = findOrNull(section("sequencer"), "item", "id", primary.getAttribute("takeid"));
			if (previous != null && previous != item)
			{
				setState(previous, "", events);
			}
			primary.setAttribute("takeid", item.getAttribute("id"));
			primary.setAttribute("scenename", text(item, "scenename"));
		}
		String duration = text(item, "duration");
		if (duration.matches("\\d+"))
		{
			countdowns.put(Integer.parseInt(item.getAttribute("id")), Integer.parseInt(duration));
		}
		events.add("<event addr=\"/rpc/outputs/state\">" + xml(section("outputs")) + "</event>");
	}

	/** The item leaves every output layer and gets the state. */
	private void takeOff(Element item, String state, List<String> events)
	{
		for (Element out : elements(section("outputs"), "output"))
		{
			for (Element layer : elements(out, "layer"))
			{
				if (first(layer, "primaryitem").getAttribute("takeid").equals(item.getAttribute("id")))
				{
					out.removeChild(layer);
				}
			}
		}
		setState(item, state, events);
		if (!state.equals("online"))
		{
			events.add("<event addr=\"/rpc/outputs/state\">" + xml(section("outputs")) + "</event>");
		}
	}

	/** Clears the layer of the output, all layers of it (layer null), or every output (both null). */
	private void clearLayers(String output, String layerNum, List<String> events)
	{
		for (Element out : elements(section("outputs"), "output"))
		{
			for (Element layer : elements(out, "layer"))
			{
				if ((output == null || output.equals(out.getAttribute("index"))) && (layerNum == null || layerNum.equals(layer.getAttribute("num"))))
				{
					Element item = findOrNull(section("sequencer"), "item", "id", first(layer, "primaryitem").getAttribute("takeid"));
					out.removeChild(layer);
					if (item != null)
					{
						setState(item, "", events);
					}
				}
			}
		}
	}

	private void setState(Element item, String state, List<String> events)
	{
		item.setAttribute("state", state);
		String id = item.getAttribute("id");
		if (!state.equals("online"))
		{
			countdowns.remove(Integer.parseInt(id));
		}
		events.add("<event addr=\"" + SEQUENCER_ITEM + id + "/state\"><itemstate id=\"" + id + "\" state=\"" + esc(state) + "\"/></event>");
	}

	/** Counts each online item's duration down by one second and pushes the value. */
	private void countDown()
	{
		List<String> events = new ArrayList<>();
		synchronized (this)
		{
			for (Map.Entry<Integer, Integer> e : new ArrayList<>(countdowns.entrySet()))
			{
				int left = e.getValue() - 1;
				events.add("<event addr=\"/rpc/sequencer/countdown\"><items><item id=\"" + e.getKey() + "\" val=\"" + left + "\"/></items></event>");
				if (left <= 0)
				{
					countdowns.remove(e.getKey());
				}
				else
				{
					countdowns.put(e.getKey(), left);
				}
			}
		}
		push(events);
	}

	/** A new item in the first group, with the next free id. */
	private Element newItem(String name, String sceneName, String sceneId, String isClip)
	{
		int id = 0;
		for (String tag : new String[] { "group", "item" })
		{
			for (Element e : elements(section("sequencer"), tag))
			{
				id = Math.max(id, e.getAttribute("id").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("id")));
			}
		}
		Element group = elements(section("sequencer"), "group").get(0);
		Element item = project.createElement("item");
		item.setAttribute("id", "" + (id + 1));
		item.setAttribute("state", "");
		String[][] fields = { { "name", name }, { "scenename", sceneName }, { "sceneid", sceneId }, { "groupid", group.getAttribute("id") },
				{ "layer", "0" }, { "framebuffer", "0" }, { "content", "" }, { "duration", "" }, { "transitionin", "" },
				{ "transitionout", "" }, { "tesserasource", "" }, { "isclip", isClip }, { "serverchannel", "0" } };
		for (String[] f : fields)
		{
			child(item, f[0]).setTextContent(f[1]);
		}
		first(group, "items").appendChild(item);
		return item;
	}

	/** A PNG of the item: its name and its first text field. */
	private byte[] thumbnail(Element item) throws IOException
	{
		// Unlike a real server, which renders the scene, this thumbnail is a fixed 320x180 card
		// showing the item's name and the text of its first text element.
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(20, 30, 60));
		g.fillRect(0, 0, 320, 180);
		g.setColor(Color.WHITE);
		g.setFont(new Font("SansSerif", Font.BOLD, 22));
		g.drawString(text(item, "name"), 16, 70);
		NodeList texts = item.getElementsByTagName("text");
		g.drawString(texts.getLength() > 0 ? texts.item(0).getTextContent() : "", 16, 120);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	/** One page of clips: {@code <result><clip totalcount="N">clips</clip></result>}. */
	private synchronized String clipPage(String query)
	{
		Map<String, Integer> q = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&"))
		{
			String[] kv = pair.split("=");
			if (kv.length == 2)
			{
				q.put(kv[0], Integer.parseInt(kv[1]));
			}
		}
		List<Element> clips = elements(section("clips"), "clip");
		int start = Math.min(q.getOrDefault("startindex", 0), clips.size());
		int end = Math.min(clips.size(), start + q.getOrDefault("maxresults", clips.size()));
		StringBuilder sb = new StringBuilder("<result><clip totalcount=\"" + clips.size() + "\">");
		for (Element clip : clips.subList(start, end))
		{
			sb.append(xml(clip));
		}
		return sb.append("</clip></result>").toString();
	}

	// ---- XML helpers ------------------------------------------------------------------------

	private Element parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The project's section for a name or request address, such as "outputs" for "/rpc/outputs/state". */
	private Element section(String nameOrAddr)
	{
		String name = nameOrAddr.replaceAll("^/rpc/(projects/byindex/0/|tessera/)?", "").replaceAll("/.*", "");
		return first(project.getDocumentElement(), name);
	}

	/** A copy of the item without its published objects and datalinq keys. */
	private Element itemOnly(Element item)
	{
		Element copy = (Element) item.cloneNode(true);
		for (String name : new String[] { "publishedobjects", "datalinqkeys" })
		{
			NodeList list = copy.getElementsByTagName(name);
			for (int i = list.getLength() - 1; i >= 0; i--)
			{
				list.item(i).getParentNode().removeChild(list.item(i));
			}
		}
		return copy;
	}

	private String xml(Element e)
	{
		try
		{
			if (e.getTagName().equals("sequencer"))
			{
				e = itemOnly(e);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static Matcher match(String regex, String addr)
	{
		Matcher m = Pattern.compile(regex).matcher(addr);
		return m.matches() ? m : null;
	}

	/** The child elements with the tag (all of them for null), in order. */
	private static List<Element> elements(Element parent, String tag)
	{
		List<Element> list = new ArrayList<>();
		NodeList all = parent.getElementsByTagName(tag == null ? "*" : tag);
		for (int i = 0; i < all.getLength(); i++)
		{
			if (tag != null || all.item(i).getParentNode() == parent)
			{
				list.add((Element) all.item(i));
			}
		}
		return list;
	}

	/** The first descendant with the tag; null when there is none. */
	private static Element first(Element parent, String tag)
	{
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/** The direct child with the tag, created empty when missing. */
	private Element child(Element parent, String tag)
	{
		for (Element e : elements(parent, null))
		{
			if (e.getTagName().equals(tag))
			{
				return e;
			}
		}
		return (Element) parent.appendChild(project.createElement(tag));
	}

	private static String text(Element parent, String tag)
	{
		Element e = first(parent, tag);
		return e == null ? "" : e.getTextContent().trim();
	}

	private static Element findOrNull(Element parent, String tag, String attribute, String value)
	{
		for (Element e : elements(parent, tag))
		{
			if (attribute == null || e.getAttribute(attribute).equals(value))
			{
				return e;
			}
		}
		return null;
	}

	private static Element find(Element parent, String tag, String attribute, String value)
	{
		Element e = findOrNull(parent, tag, attribute, value);
		if (e == null)
		{
			throw new IllegalArgumentException("No " + tag + " " + (value == null ? "" : value));
		}
		return e;
	}

	private static void removeChildren(Element e)
	{
		while (e.getFirstChild() != null)
		{
			e.removeChild(e.getFirstChild());
		}
	}

	private static void stripWhitespace(Node node)
	{
		for (Node c = node.getFirstChild(); c != null;)
		{
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().isEmpty() || c.getNodeType() == Node.COMMENT_NODE)
			{
				node.removeChild(c);
			}
			else
			{
				stripWhitespace(c);
			}
			c = next;
		}
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
		{
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
