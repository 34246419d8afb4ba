/*
 * Turns XML replies and events received from the remote RPC connection into updates on every
 * registered XPressionDevice, then pushes the resulting state to the registered PanelInterface
 * objects. handle drops repeated messages, parses the text with Xerces, checks the license
 * attribute on replies, and passes each element child of the top element to parseResponseNode.
 * parseResponseNode picks a tag-specific parse method and often asks the CommandSender parent for
 * follow-up data. Several branches walk the device and panel lists by the same index, so panel i
 * is fed from device i. Each sequencer reply refills a queue of take IDs that
 * getNextPublishedFieldID then hands out one at a time.
 */
package com.tallarix.xpression.device;

import com.tallarix.xpression.httpserver.LocalHTTPServer;
import com.tallarix.xpression.model.OnePublishedField;
import com.tallarix.xpression.model.OutputLayer;
import com.tallarix.xpression.model.SequenceGroup;
import com.tallarix.xpression.model.SequenceItem;
import com.tallarix.xpression.model.Vector2D;
import com.tallarix.xpression.model.Vector3D;
import com.tallarix.xpression.panelInterface.PanelInterface;
import com.tallarix.xpression.utils.IO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPressionXMLParser {

	/**
	 * Prefix joined in front of the server's token before hashing in parseTokenInfoTag; the hex
	 * digest of the pair is the authentication reply.
	 */
	private static final String MAGICHASHSTRING = "XPRPC!";
	/**
	 * Panels told about each parsed change; parseResponseNode checks this list before dispatching.
	 */
	private List<PanelInterface> panelInterfaces;
	private List<XPressionDevice> xpressionDevices;
	private CommandSender parent;
	/**
	 * Text of the previous message; handle returns early when exactly the same text arrives again,
	 * and resetLastCommand clears it so the next message is always processed.
	 */
	private String last = "";
	/**
	 * Raw bytes that came with the current message; only the thumbnail branch reads them, decodes
	 * them as an image and then sets this back to null.
	 */
	private ByteArrayOutputStream replyBuffer;
	/**
	 * Starts as licensed so devices are only told when a reply first reports otherwise;
	 * verifyLicense notifies devices only when this value flips.
	 */
	private boolean licensed = true;
	private String licenseFailMessage = "";
	/**
	 * First-in, first-out queue of take IDs, rebuilt on each sequencer reply and drained by
	 * getNextPublishedFieldID.
	 */
	ArrayList<Integer> takeitemsToRequest = new ArrayList<Integer>();

	/**
	 * Null panel or device arguments are skipped, so either list may start empty and be filled
	 * later through the add methods; the server argument is not kept.
	 */
	XPressionXMLParser(CommandSender p, PanelInterface pi, LocalHTTPServer hs,
			XPressionDevice xd) {
		this.parent = p;
		this.panelInterfaces = new ArrayList<PanelInterface>();
		if (pi != null)
			this.panelInterfaces.add(pi);
		this.xpressionDevices = new ArrayList<XPressionDevice>();

		if (xd != null)
			this.xpressionDevices.add(xd);
	}

	/**
	 * 
	 * @param xml
	 *            The XML received from the network
	 * @param rb
	 *            A reply buffer if we got image data back instead
	 */
	public void handle(String xml, ByteArrayOutputStream rb) {
		// Newlines are stripped so each received message lands on a single log line.
		IO.Info("IN_MSG", "\n\n\n\n\nRECEIVED: "
				+ xml.replaceAll("\n", "").replaceAll("\r", ""));
		// Thumbnail replies are exempt because the same request text can arrive again with new
		// image bytes in rb, and skipping it would lose the image.
		if (xml.equals(last) && !xml.contains("/thumbnail"))
			return;
		last = xml;
		// Stored before parsing because the thumbnail branch of parseResponseNode reads it during
		// dispatch.
		this.replyBuffer = rb;
		DOMParser parser = new DOMParser();
		try {
			// These three features stop the parser from resolving external entities and loading an
			// external DTD, so parsing reads only the given string.
			parser.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			parser.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			parser.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			parser.parse(new InputSource(new StringReader(xml)));
			Document doc = parser.getDocument();
			Element top = doc.getDocumentElement();
			// Only replies carry the license attribute check; events skip it.
			if (top.getNodeName().equals("reply")) {
				verifyLicense(top);
			}
			if (top.getNodeName().equals("reply")
					|| top.getNodeName().equals("event")) {
				// Check for an empty response
				NodeList children = top.getChildNodes();
				// A reply or event with no children is a status-only answer. An error result is
				// routed to parseError and the parent is asked for the next sequence detail, so
				// the chain of per-item requests moves past the failed one. A non-error result for
				// /rpc/authenticate makes the parent refresh everything.
				if (children.getLength() == 0) {
					Node res = top.getAttributes().getNamedItem("result");
					if (res != null) {
						if (res.getTextContent().equals("error")) {
							parseError(
									top.getAttributes().getNamedItem("addr")
											.getTextContent(),
									top.getAttributes().getNamedItem("msg")
											.getTextContent());
							parent.getNextSequenceDetail();
						} else {
							Node addr = top.getAttributes()
									.getNamedItem("addr");
							if (addr != null
									&& addr.getTextContent().equals(
											"/rpc/authenticate")) {
								parent.refreshAll();
							}
						}
					}
				}
				// Every element child is dispatched with the top element's addr attribute. That
				// attribute is required here: without it, getNamedItem returns null and the call
				// throws a NullPointerException, which the catch blocks below do not handle.
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						parseResponseNode(child, top.getAttributes()
								.getNamedItem("addr").getTextContent());
					}
				}
				// For events, the address itself carries the action, and parseEvent interprets it
				// after the children are handled.
				if (top.getNodeName().equals("event")) {
					parseEvent(top.getAttributes().getNamedItem("addr")
							.getTextContent());
				}
			} else {
				IO.Warning("RECEIVED MESSAGE OF TYPE " + top.getNodeName()
						+ " IGNORING");
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reply without a license attribute resets the state to licensed but keeps the previous
	 * failure message. The attribute value is lowercased before comparing with "true". Any other
	 * value means unlicensed, with the reply's msg attribute as the reason, or a fixed text when
	 * msg is absent. Example: a reply carrying license="no" after licensed replies flips the state
	 * to false and notifies each device once. A later reply with license="TRUE" or with no
	 * attribute flips it back.
	 */
	private void verifyLicense(Element top) {
		NamedNodeMap att = top.getAttributes();
		boolean previous = licensed;
		licensed = true;
		if (top.hasAttribute("license")) {
			Node licenseAtt = att.getNamedItem("license");
			String license = licenseAtt.getTextContent().toLowerCase();
			if ("true".equals(license)) {
				licensed = true;
				licenseFailMessage = "";
			} else {
				licensed = false;
				if (top.hasAttribute("msg")) {
					licenseFailMessage = att.getNamedItem("msg")
							.getTextContent();
				} else {
					licenseFailMessage = "license tag is false";
				}
			}
		}
		if (previous != licensed) {
			for (XPressionDevice xd : xpressionDevices) {
				xd.updateLicense(licensed, licenseFailMessage);
			}
		}
	}

	/**
	 * A failed thumbnail request stores a null image for that take on every device. A rejected
	 * AUTHENTICATE command triggers a full refresh through the parent.
	 */
	private void parseError(String addr, String msg) {
		if (addr.contains("thumbnail")) {
			int takeID = getTakeIDFromAddr(addr);
			for (XPressionDevice xd : xpressionDevices) {
				xd.getSequenceManager().saveThumbnail(takeID, null);
			}
		}

		if (addr.contains("authenticate")
				&& msg.contains("Invalid command: AUTHENTICATE")) {
			parent.refreshAll();
		}

	}

	/**
	 * The address is split on "/", the last segment picks the action and the segment before it
	 * names the take. Example: "…/42/delete" splits to [..., "42", "delete"], so take 42 is
	 * removed from each device's sequence manager, its parameters are dropped, and each panel
	 * deletes it. For "state", the take segment must be all digits, and the parent is asked for
	 * the full sequence once for each device that does not know that take.
	 */
	private void parseEvent(String eventAddress) {
		IO.Info("IN_MSG", "EVENT: " + eventAddress);
		String[] events = eventAddress.split("/");
		switch (events[events.length - 1]) {
		case "delete":
			int takeid = Integer.parseInt(events[events.length - 2]);
			for (XPressionDevice xd : xpressionDevices) {
				xd.getSequenceManager().deleteSequenceWithTakeID(takeid);
				xd.deleteParamsForTakeID(takeid);
			}
			for (PanelInterface pi : panelInterfaces) {
				pi.deleteSequenceWithTakeID(takeid);
			}
			break;
		case "state":
			String takeString = events[events.length - 2];
			if (takeString.matches("[0-9]+")) {
				takeid = Integer.parseInt(takeString);
				for (XPressionDevice xd : xpressionDevices) {
					if (!xd.getSequenceManager().itemExists(takeid)) {
						parent.getSequenceInfo();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void parseResponseNode(Node child, String addr) {
		if ((panelInterfaces == null || panelInterfaces.isEmpty())
				&& child.getNodeName().toLowerCase() != "token")
			return;
		IO.Info("PARSING", "PARSING NODE " + child.getNodeName());
		// Tag names are compared in lower case. Cases that end in return skip the warning after
		// the switch.
		switch (child.getNodeName().toLowerCase()) {
		case "clipserverinfo":
			parseClipServerInfoTag(child);
			// Panel i is paired with device i, so there must be at least as many devices as
			// panels. After the clip server info is stored, each device reloads its clip list.
			for (int i = 0; i < panelInterfaces.size(); i++) {
				panelInterfaces.get(i).updateClipServerInfo(
						xpressionDevices.get(i).getClipServerInfo());
			}
			for (XPressionDevice xd : xpressionDevices) {
				xd.getClipListFromClipStore();
			}
			return;
		case "mode":
			// The mode text goes to every device and panel before the same node is parsed as
			// sources and items by the following cases.
			for (XPressionDevice xd : xpressionDevices) {
				xd.setTesseraMode(child.getTextContent());
			}
			for (PanelInterface pi : panelInterfaces) {
				pi.setTesseraMode(child.getTextContent());
			}
			// falls through
		case "sources":
			parseSourcesItemTag(child);
			// falls through
		case "items":
			parseCountDownItemsTag(child);
			break;
		case "scenes":
			// Scenes are cleared before parsing, so the lists reflect only this reply. Each panel
			// then receives the scene parameters and sorted names from every device in turn.
			for (XPressionDevice xd : xpressionDevices) {
				xd.getSceneManager().clearScenes();
			}
			parseScenesTag(child);
			for (PanelInterface pi : panelInterfaces) {
				for (XPressionDevice xd : xpressionDevices) {
					pi.updateScenesParam(xd.getSceneManager().getScenes());
					pi.updateScenes(xd.getSceneManager().getSortedSceneNames());
				}
			}
			return;
		case "outputs":
			parseOutputMultiTags(child);
			for (int i = 0; i < panelInterfaces.size(); i++) {
				panelInterfaces.get(i).updateOutputs(
						xpressionDevices.get(i).getOutputManager().getOutputs());
			}
			return;
		case "item":
			// The take ID is reported to the parent first. Each device that already knows the take
			// gets the item updated in place; a device that does not know it causes a full
			// sequence request. The node then reaches the output case below and is parsed as an
			// output with index -1.
			NamedNodeMap itematt = child.getAttributes();
			Node idAtt = itematt.getNamedItem("id");
			if (idAtt != null) {
				int takeID = Integer.parseInt(idAtt.getTextContent());
				parent.informAboutIDEvent(takeID);
				for (XPressionDevice xd : xpressionDevices) {
					if (xd.getSequenceManager().itemExists(takeID))
						updateItemInfo(takeID, child);
					else
						parent.getSequenceInfo();
				}
			}
			// falls through
		case "output":
			parseOutputTag(child, -1);
			for (PanelInterface pi : panelInterfaces) {
				for (XPressionDevice xd : xpressionDevices) {
					pi.updateOutputs(xd.getOutputManager().getOutputs());
				}
			}
			return;
		case "materials":
			parseMaterialsTag(child);
			for (int i = 0; i < panelInterfaces.size(); i++) {
				panelInterfaces.get(i).updateMaterials(
						xpressionDevices.get(i).getMaterialManager().getMaterialNames());
			}
			return;
		case "versioninfo":
			parseVersionInfoTag(child);
			for (int i = 0; i < panelInterfaces.size(); i++) {
				panelInterfaces.get(i).updateRPCVersion(
						xpressionDevices.get(i).getRPCVersion());
			}
			return;
		case "token":
			parseTokenInfoTag(child);
			return;
		case "projects":
			// Projects, sequences, materials and created parameters are all cleared, because a
			// projects reply describes a new set of open projects and everything derived from the
			// old set no longer applies.
			for (XPressionDevice xd : xpressionDevices) {
				xd.getProjectManager().clearProjects();
				xd.getSequenceManager().clearSequences();
				xd.getMaterialManager().clearMaterials();
				xd.deleteCreatedParams();

			}
			// The follow-up requests go out only when at least one project element was found.
			// The panels and initialization are updated in both cases, so closing the last
			// project empties the project list.
			boolean projectFound = parseProjectsTag(child);
			for (int i = 0; i < panelInterfaces.size(); i++) {
				panelInterfaces.get(i).updateProject(
						xpressionDevices.get(i).getProjectManager()
								.getProjects());
				panelInterfaces.get(i).updateOutputs(
						xpressionDevices.get(i).getOutputManager()
								.getOutputs());
			}
			// These requests fetch the data that belongs to the newly listed projects: mode,
			// sources, sequence, materials, scenes and the clip server address.
			if (projectFound) {
				parent.getTesseraMode();
				parent.getTesseraSourceInfo();
				parent.getSequenceInfo();
				parent.getMaterialInfo();
				parent.getSceneList();
				parent.getClipIPAndPort();
			}
			parent.setInitialized(true);
			return;
		case "sequencer":
			// The loop bound is the panel count, so only devices that have a panel at the same
			// position are cleared here.
			for (int i = 0; i < panelInterfaces.size(); i++) {
				xpressionDevices.get(i).getSequenceManager().clearSequences();
			}
			parseSequencerTag(child);
			for (int i = 0; i < panelInterfaces.size(); i++) {
				panelInterfaces.get(i).updateSequence(
						xpressionDevices.get(i).getSequenceManager()
								.getSequence());
				panelInterfaces.get(i).updateGroups(
						xpressionDevices.get(i).getSequenceManager()
								.getGroupIDs());
			}
			// The queue is rebuilt from every device's groups, in group order and then item order,
			// and the parent is asked for the first detail. getNextPublishedFieldID hands these
			// IDs out in the same order.
			takeitemsToRequest.clear();
			for (XPressionDevice xd : xpressionDevices) {
				for (SequenceGroup sg : xd.getSequenceManager().getSequence()) {
					for (SequenceItem si : sg.getItems()) {
						int takeID = si.getTakeid();
						takeitemsToRequest.add(takeID);
					}
				}
			}
			parent.getNextSequenceDetail();
			return;
		case "itemstate": {
			parseItemStateTag(child);
			return;
		}
		case "publishedobjects": {
			// The take comes from the address, for example
			// "/rpc/sequencer/itembyid/42/publishedobjects" gives 42. After the fields are stored,
			// panels refresh, the datalinq keys for that take are requested, and the next queued
			// detail is asked for.
			int takeID = getTakeIDFromAddr(addr);
			parsePublishedObjectsTag(child, takeID);
			for (PanelInterface pi : panelInterfaces)
				pi.updatePublishedFields(takeID);
			parent.getSequenceDatalinqKeys(takeID);
			parent.getNextSequenceDetail();
		}
			// falls through
		case "datalinqkeys": {
			// Keys are stored as published fields of the take. An empty key list leaves the stored
			// fields unchanged.
			int takeID = getTakeIDFromAddr(addr);
			parseDatalinqkeysTag(child, takeID);
			for (PanelInterface pi : panelInterfaces)
				pi.updatePublishedFields(takeID);
			// Each call creates its own Timer, cancelled once its task has run so its thread ends.
			// The task checks the panel list again when it runs after 500 ms, because panels may
			// have been removed in the meantime.
			Timer timer = new Timer();
			// The local task captures takeID and timer, which are effectively final here.
			class reloadThumbnail extends TimerTask {
				public void run() {
					if (panelInterfaces != null && !panelInterfaces.isEmpty()) {
						parent.getSequenceThumbnail(takeID);
					}
					timer.cancel();
				}
			}

			timer.schedule(new reloadThumbnail(), 500); // Reload the thumbnail
			return;
		}

		case "thumbnail": {
			int takeID = getTakeIDFromAddr(addr);
			// When no buffer came with the message, nothing is saved. ImageIO.read returns null
			// when no reader recognises the bytes, and that null is then stored as the take's
			// thumbnail. The buffer is cleared afterwards so a later reply cannot reuse these
			// bytes.
			if (replyBuffer != null) {
				try {
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(
							replyBuffer.toByteArray()));
					for (XPressionDevice xd : xpressionDevices) {
						xd.getSequenceManager().saveThumbnail(takeID, image);
					}
					for (PanelInterface pi : panelInterfaces) {
						pi.updateThumnailAddress(takeID);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				replyBuffer = null;
			}
			return;

		}
		}
		// Reached by unknown tags and by cases that end in break instead of return.
		IO.Warning("NOT RESPONDING TO NODES OF TYPE " + child.getNodeName());
	}

	/**
	 * Each child sets one field on every device's clip server info; the port and the SSL flag are
	 * parsed as integers. Whitespace text nodes, named "#text" in the DOM, fall into the default
	 * case and are logged.
	 */
	private void parseClipServerInfoTag(Node clipServerInfoNode) {
		NodeList children = clipServerInfoNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "host":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getClipServerInfo().setHostname(child.getTextContent());
				}
				break;
			case "httpport":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getClipServerInfo().setPort(
							Integer.parseInt(child.getTextContent()));
				}
				break;
			case "httpssl":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getClipServerInfo().setSupportsSSL(
							Integer.parseInt(child.getTextContent()));
				}
				break;
			default:
				IO.Warning("Found a " + child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Sources are cleared first, so the manager holds only what this reply lists. Each source is
	 * passed its position in the raw child list, which counts text nodes too. Example: with
	 * whitespace between elements, three sources arrive at positions 1, 3 and 5. Panels refresh
	 * once after all sources are added.
	 */
	private void parseSourcesItemTag(Node sourcesNode) {
		NodeList children = sourcesNode.getChildNodes();
		for (XPressionDevice xd : xpressionDevices) {
			xd.getTesseraSourceManager().clearSources();
		}
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "source":
				parseSourceItemTag(child, i);
				break;
			default:
				IO.Warning("Found a " + child.getNodeName()
						+ " in the sources item tag.   Don't know what to do with it");
				break;
			}
		}
		for (PanelInterface pi : panelInterfaces) {
			pi.updateTesseraSourceList();
		}
	}

	/**
	 * Reads the name and guid attributes; any other attribute is only logged.
	 */
	private void parseSourceItemTag(Node child, int count) {
		String name = "";
		String guid = "";
		NamedNodeMap att = child.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "name":
				name = att.item(j).getTextContent();
				break;
			case "guid":
				guid = att.item(j).getTextContent();
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in countdown item object attributes.   Don't know what to do with it");
				break;
			}
		}
		if (name == "" || guid == "")
			return;
		for (XPressionDevice xd : xpressionDevices) {
			xd.getTesseraSourceManager().addSource(name, guid, count);
		}
	}

	private void parseCountDownItemsTag(Node itemsNode) {
		NodeList children = itemsNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "item":
				parseCountdownItemTag(child);
				break;
			default:
				IO.Warning("Found a " + child.getNodeName()
						+ " in the countdown item tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Reads the take ID and the countdown value from the id and val attributes, then passes both
	 * to every device's sequence manager and to every panel.
	 */
	private void parseCountdownItemTag(Node child) {
		int takeID = -1;
		String countdownval = "none";
		NamedNodeMap att = child.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "id":
				// A non-numeric id throws NumberFormatException, which handle does not catch.
				takeID = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "val":
				countdownval = att.item(j).getTextContent();
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in countdown item object attributes.   Don't know what to do with it");
				break;
			}
		}
		if (takeID == -1 || countdownval == "none") {
			return;
		}

		for (XPressionDevice xd : xpressionDevices) {
			xd.getSequenceManager().updateCountdown(takeID, countdownval);
		}
		for (PanelInterface pi : panelInterfaces) {
			pi.updateCountDownItems(takeID, countdownval);
		}
	}

	/**
	 * Every key becomes a published field under the fixed object name "DL_Key" with object ID -1.
	 * Those fields are handed to each device only when at least one key was found.
	 */
	private void parseDatalinqkeysTag(Node datalinqKeyNode, int takeID) {
		String objectName = "DL_Key";
		int objectId = -1;
		ArrayList<OnePublishedField> items = new ArrayList<OnePublishedField>();
		NodeList children = datalinqKeyNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "key":
				OnePublishedField pf = parseKeyTag(child, i, takeID);
				items.add(pf);
				break;
			default:
				break;
			}
			if (!child.getNodeName().equals("#text"))
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the datalinqkeys tag.   Don't know what to do with it");
		}
		if (items.size() > 0) {
			for (XPressionDevice xd : xpressionDevices) {
				xd.getSequenceManager().updateSequencePublishedFields(takeID,
						objectName, objectId, items);
			}
		}
	}

	/**
	 * The name and value children are trimmed; a missing child leaves that part as an empty
	 * string. The result always uses "DL_Key" as its element name.
	 */
	private OnePublishedField parseKeyTag(Node objectTag, int i, int takeID) {
		String name = "";
		String value = "";
		NodeList children = objectTag.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			switch (child.getNodeName().toLowerCase()) {
			case "name":
				name = child.getTextContent().trim();
				break;
			case "value":
				value = child.getTextContent().trim();
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the published fields Object tag.   Don't know what to do with it");
				break;
			}
		}
		return new OnePublishedField(name, "DL_Key", value);
	}

	/**
	 * Object name and ID come from attributes and the fields come from the items child. When the
	 * object has no items child, items stays null and that null is passed on to every device's
	 * sequence manager.
	 */
	private void parseObjectTag(Node objectTag, int i, int takeID) {
		String objectName = "";
		int objectId = -1;
		NamedNodeMap att = objectTag.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "name":
				objectName = att.item(j).getTextContent();
				break;
			case "id":
				objectId = Integer.parseInt(att.item(j).getTextContent());
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in published field object attributes.   Don't know what to do with it");
				break;
			}
		}
		ArrayList<OnePublishedField> items = null;
		NodeList children = objectTag.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			switch (child.getNodeName().toLowerCase()) {
			case "items":
				items = ParsePublishedFieldItemsTag(objectName, objectId,
						takeID, child);
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the published fields Object tag.   Don't know what to do with it");
				break;
			}
		}
		for (XPressionDevice xd : xpressionDevices) {
			xd.getSequenceManager().updateSequencePublishedFields(takeID,
					objectName, objectId, items);
		}
	}

	/**
	 * Each object child is stored as one published object of the take; every child that is not a
	 * text node is also logged.
	 */
	private void parsePublishedObjectsTag(Node publishedObjectNode, int takeID) {
		NodeList children = publishedObjectNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "object":
				parseObjectTag(child, i, takeID);
				break;
			default:
				break;
			}
			if (!child.getNodeName().equals("#text"))
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
		}
	}

	/**
	 * The state stored for the take is reused, so an item reply does not reset it. Each device
	 * gets its own newly parsed item, and panel i is then refreshed from device i.
	 */
	private void updateItemInfo(int takeID, Node itemNode) {
		for (XPressionDevice xd : xpressionDevices) {
			String state = xd.getSequenceManager().getStateForTakeID(takeID);
			SequenceItem replace = parseItemNode(itemNode, -1, takeID, state);
			xd.getSequenceManager().replaceTakeIDWith(takeID, replace);
		}
		for (int i = 0; i < panelInterfaces.size(); i++) {
			panelInterfaces.get(i).updateSequenceTake(
					xpressionDevices.get(i).getSequenceManager().getSequence(),
					takeID);
		}
	}

	/**
	 * Nested materials elements are walked recursively, so materials in subfolders end up in the
	 * same flat list. Folder lists are skipped.
	 */
	private void parseMaterialsTag(Node materialNode) {
		NodeList children = materialNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "materialfolders":
				break;
			case "materials":
				parseMaterialsTag(child); // This is to look for subfolders. all
											// files will be handled the same.
				break;
			case "material":
				parseMaterialTag(child);
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Numeric attributes default to 0, and the ID to -1, when absent. The name comes from a child
	 * element rather than an attribute.
	 */
	private void parseMaterialTag(Node materialNode) {
		int id = -1;
		String guid = "";
		int locked = 0;
		int visible = 0;
		int folderid = 0;
		String name = "";
		NamedNodeMap att = materialNode.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "id":
				id = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "guid":
				guid = att.item(j).getTextContent();
				break;
			case "locked":
				locked = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "visible":
				visible = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "folderid":
				folderid = Integer.parseInt(att.item(j).getTextContent());
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in published field object attributes.   Don't know what to do with it");
				break;
			}
		}
		NodeList children = materialNode.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			switch (child.getNodeName().toLowerCase()) {
			case "name":
				name = child.getTextContent();
				break;
			default:
				if (!child.getNodeName().equals("#text"))
					IO.Warning("Found a "
							+ child.getNodeName()
							+ " in the published fields Object tag.   Don't know what to do with it");
				break;
			}
		}
		for (XPressionDevice xd : xpressionDevices) {
			xd.getMaterialManager().addMaterial(id, guid, locked, visible,
					folderid, name);
		}
	}

	/**
	 * Scene IDs are counted only over scene elements, 0, 1, 2 in document order, so whitespace
	 * text nodes do not shift them.
	 */
	private void parseScenesTag(Node scenesNode) {
		NodeList children = scenesNode.getChildNodes();
		int sceneid = 0;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "scene":
				parseSceneTag(child, sceneid);
				sceneid++;
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Missing uid, width or height stay -1 and a missing name stays empty; the scene is added to
	 * every device either way.
	 */
	private void parseSceneTag(Node sceneNode, int sceneid) {
		int uid = -1;
		int width = -1;
		int height = -1;
		String name = "";
		NamedNodeMap att = sceneNode.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "uid":
				uid = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "name":
				name = att.item(j).getTextContent();
				break;
			case "width":
				width = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "height":
				height = Integer.parseInt(att.item(j).getTextContent());
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in published field object attributes.   Don't know what to do with it");
				break;
			}
		}
		for (XPressionDevice xd : xpressionDevices) {
			xd.getSceneManager().addScene(sceneid, uid, name, width, height);
		}
	}

	/**
	 * An itemstate without an id attribute is ignored. Otherwise the state, possibly empty, is
	 * applied to every device and panel.
	 */
	private void parseItemStateTag(Node itemstatetag) {
		NamedNodeMap att = itemstatetag.getAttributes();
		int takeid = -1;
		String state = "";
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "id": // the take id
				takeid = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "state": // the state
				state = att.item(j).getTextContent();
				break;
			default:
				IO.Warning("FOUND ITEM "
						+ att.item(j).getNodeName()
						+ " in itemstate attributes.   Don't know what to do with it");
				break;
			}
		}

		if (takeid == -1) {
			return;
		}
		for (XPressionDevice xd : xpressionDevices) {
			xd.getSequenceManager().updateSequenceState(takeid, state);
		}
		for (PanelInterface pi : panelInterfaces) {
			pi.updateSequenceItemState(takeid, state);
		}

	}

	/**
	 * Gets the take id for this item
	 * 
	 * @param addr
	 *            The address string with the id
	 * @return The takeID
	 */
	private int getTakeIDFromAddr(String addr) {
		String front = "/rpc/sequencer/itembyid/";
		String end = "/publishedobjects";
		String end2 = "/thumbnail";
		String end3 = "/datalinqkeys";

		// Matching is case-insensitive because the address is lowercased first. The prefix and
		// known suffixes are removed and whatever is left must be a plain integer. Example:
		// "/rpc/sequencer/itemByID/42/Thumbnail" becomes "42" and returns 42. Any other address
		// shape throws NumberFormatException.
		addr = addr.toLowerCase();
		// Cut down the address to just the take ID
		addr = addr.replaceAll(front, "");
		addr = addr.replaceAll(end, "");
		addr = addr.replaceAll(end2, "");
		addr = addr.replaceAll(end3, "");

		int takeID = Integer.parseInt(addr);
		return takeID;
	}

	/**
	 * Collects one field per item child in document order; other children are only logged.
	 */
	private ArrayList<OnePublishedField> ParsePublishedFieldItemsTag(
			String objectName, int objectId, int takeID, Node itemsNode) {
		ArrayList<OnePublishedField> items = new ArrayList<OnePublishedField>();
		NodeList children = itemsNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "item":
				items.add(parsePublishedFieldItem(objectName, objectId, takeID,
						child));
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the published field items tag.   Don't know what to do with it");
				break;
			}

		}
		return items;
	}

	/**
	 * The type attribute is read first. Each recognised child then overwrites xmlString and value,
	 * so the last recognised child decides the result. The texture children also replace the type.
	 * Example: <position x="1" y="2" z="3"/> gives element name "position" with Vector3D(1, 2, 3).
	 */
	private OnePublishedField parsePublishedFieldItem(String objectName,
			int objectId, int takeID, Node itemNode) {
		String type = "";
		NamedNodeMap att = itemNode.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "type":
				type = att.item(j).getTextContent();
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in published field item attributes.   Don't know what to do with it");
				break;
			}
		}
		NodeList children = itemNode.getChildNodes();
		Object value = null;
		String xmlString = "";
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			switch (child.getNodeName().toLowerCase()) {

			case "position":
			case "pivot":
			case "scale":
			case "rotation":
				float x = Float.parseFloat(child.getAttributes()
						.getNamedItem("x").getTextContent());
				float y = Float.parseFloat(child.getAttributes()
						.getNamedItem("y").getTextContent());
				float z = Float.parseFloat(child.getAttributes()
						.getNamedItem("z").getTextContent());
				xmlString = child.getNodeName().toLowerCase();
				value = new Vector3D(x, y, z);

				break;
			case "texturepos":
				type = "texturepos";
				x = Float.parseFloat(child.getAttributes().getNamedItem("x")
						.getTextContent());
				y = Float.parseFloat(child.getAttributes().getNamedItem("y")
						.getTextContent());
				xmlString = child.getNodeName().toLowerCase();
				value = new Vector2D(x, y);
				break;
			case "texturescale":
				type = "texturescale";
				x = Float.parseFloat(child.getAttributes().getNamedItem("x")
						.getTextContent());
				y = Float.parseFloat(child.getAttributes().getNamedItem("y")
						.getTextContent());
				xmlString = child.getNodeName().toLowerCase();
				value = new Vector2D(x, y);
				break;
			case "value":
				xmlString = child.getNodeName().toLowerCase();
				value = Integer.parseInt(child.getTextContent());
				break;
			case "text":
				xmlString = child.getNodeName().toLowerCase();
				value = child.getTextContent();
				break;
			// Face children build a map from face name to either the file name given in a value
			// child or, when that is empty, the material name looked up by matid on the first
			// non-null device.
			case "face":
				String faceIDName = child.getAttributes()
						.getNamedItem("name").getTextContent();
				xmlString = child.getNodeName().toLowerCase();
				NodeList matchildren = child.getChildNodes();
				Integer matid = -1;
				String filename = "";
				for (int m = 0; m < matchildren.getLength(); m++) {
					Node matchild = matchildren.item(m);
					if (matchild.getNodeName().toLowerCase().equals("matid")) {
						matid = Integer.parseInt(matchild.getTextContent());
					}
					if (matchild.getNodeName().toLowerCase().equals("value")) {
						filename = matchild.getTextContent();
					}
				}
				if (value == null) {
					value = new HashMap<String, String>();
				}
				if (filename.equals("")) {

					for (XPressionDevice xd : xpressionDevices) {
						if (xd != null) {
							String material = xd.getMaterialManager()
									.getMaterialWithID(matid);
							if (material == null) {
								// used when the material can't be found
								material = "Default Scene Material";
							}
							((HashMap<String, String>) value).put(faceIDName,
									material);
							break;
						}
					}
				} else {
					((HashMap<String, String>) value).put(faceIDName, filename);
				}
				break;
			default:
				if (!child.getNodeName().equals("#text")) {
					xmlString = child.getNodeName().toLowerCase();
					value = child.getTextContent();
					IO.Warning("===Found a "
							+ child.getNodeName()
							+ " in the published fields Object tag.   Don't know what to do with it");
				}
				break;
			}

		}
		return new OnePublishedField(type, xmlString, value);
	}

	/**
	 * Only groups children are used; everything else under the sequencer is logged.
	 */
	private void parseSequencerTag(Node sequencerNode) {
		NodeList children = sequencerNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "groups":
				parseGroupsTag(child, i);
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Each group is keyed by its position in the raw child list, text nodes included. Example:
	 * whitespace-separated groups get indices 1, 3 and 5.
	 */
	private void parseGroupsTag(Node grouptag, int i) {
		NodeList children = grouptag.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			switch (child.getNodeName().toLowerCase()) {
			case "group":
				parseGroupTag(child, j);
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Attributes and children are applied to every device under the group index i. The items child
	 * is parsed once for each device, so each device receives its own item objects.
	 */
	private void parseGroupTag(Node grouptag, int i) {
		NamedNodeMap att = grouptag.getAttributes();
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "name":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getSequenceManager().updateSequenceName(i,
							att.item(j).getTextContent());
				}
				break;
			case "id":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getSequenceManager().updateTakeID(i,
							att.item(j).getTextContent());
				}
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "
						+ att.item(j).getNodeName()
						+ " in group attributes.   Don't know what to do with it");
				break;
			}
		}
		NodeList children = grouptag.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			switch (child.getNodeName().toLowerCase()) {
			case "items":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getSequenceManager().updateSequenceItems(i,
							parseItemsTag(child, i));
				}
				break;
			case "desc":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getSequenceManager().updateDescription(i,
							child.getTextContent());
				}

				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * The take ID and state come from each item's attributes, and parseItemNode reads the
	 * remaining fields from its children.
	 */
	private Collection<SequenceItem> parseItemsTag(Node itemNode, int index) {
		ArrayList<SequenceItem> returnItems = new ArrayList<SequenceItem>();
		NodeList itemChildren = itemNode.getChildNodes();
		for (int k = 0; k < itemChildren.getLength(); k++) {
			Node itemChild = itemChildren.item(k);
			switch (itemChild.getNodeName().toLowerCase()) {
			case "item":
				NamedNodeMap itematt = itemChild.getAttributes();
				String state = "";
				int takeid = -1;
				for (int l = 0; l < itematt.getLength(); l++) {
					switch (itematt.item(l).getNodeName().toLowerCase()) {
					case "id": // the take id
						takeid = Integer.parseInt(itematt.item(l)
								.getTextContent());
						break;
					case "state": // the state
						state = itematt.item(l).getTextContent();
						break;
					default:
						IO.Warning("FOUND ITEM "
								+ itematt.item(l).getNodeName()
								+ " in layer attributes.   Don't know what to do with it");
						break;
					}
				}
				returnItems.add(parseItemNode(itemChild, index, takeid, state));
				break;
			default:
				IO.Warning("FOUND ITEM " + itemChild.getNodeName()
						+ " in output tags.   Don't know what to do with it");
				break;
			}
		}
		return returnItems;
	}

	/**
	 * Unset numeric fields stay -1, except layer, which stays 0. Clip items are recognised by
	 * isclip.
	 */
	private SequenceItem parseItemNode(Node itemNode, int index, int takeid,
			String state) {
		String name = "";
		String scene = "";
		int groupID = -1;
		int sceneID = -1;
		String content = "";
		String duration = "";
		int framebuffer = -1;
		int layer = 0;
		String transitionIn = "";
		String transitionOut = "";
		String tesseraSource = "";
		int isClip = 0;
		int channel = -1;

		NodeList itemChildren = itemNode.getChildNodes();
		for (int m = 0; m < itemChildren.getLength(); m++) {
			Node itemChild = itemChildren.item(m);
			switch (itemChild.getNodeName().toLowerCase()) {
			case "groupid":
				groupID = Integer.parseInt(itemChild.getTextContent());
				break;
			case "scenename":
				// Once isclip has set the scene to "clip", a later scenename is ignored, and an
				// earlier scenename is overwritten by isclip. So a clip item ends up with scene
				// "clip" in either order.
				if (scene.equals("clip")) { // Clips only have filenames...
					break;
				} else {
					scene = itemChild.getTextContent();
				}
				break;
			case "sceneid":
				sceneID = Integer.parseInt(itemChild.getTextContent());
				break;
			case "name":
				name = itemChild.getTextContent();
				break;
			case "content":
				content = itemChild.getTextContent();
				break;
			case "duration":
				duration = itemChild.getTextContent();
				break;
			case "framebuffer":
				framebuffer = Integer.parseInt(itemChild.getTextContent());
				break;
			case "layer":
				layer = Integer.parseInt(itemChild.getTextContent());
				break;
			case "transitionin":
				transitionIn = itemChild.getTextContent();
				break;
			case "transitionout":
				transitionOut = itemChild.getTextContent();
				break;
			case "tesserasource":
				tesseraSource = itemChild.getTextContent();
				break;
			case "isclip":
				isClip = Integer.parseInt(itemChild.getTextContent());
				if (isClip == 1) {
					scene = "clip";
				}
				break;
			case "serverchannel":
				channel = Integer.parseInt(itemChild.getTextContent());
				break;
			default:
				IO.Warning("FOUND ITEM " + itemChild.getNodeName()
						+ " in item nodes.   Don't know what to do with it");
			}
		}

		// Clips report their server channel as the output when one was given. Example: isclip 1,
		// serverchannel 2 and framebuffer 0 give output 2.
		Integer output = framebuffer;
		if (isClip == 1 && channel != -1) {// Use the channel for
			// clips.
			output = channel;
		}
		return new SequenceItem(takeid, name, state, scene, sceneID, content,
				duration, output, layer, transitionIn, transitionOut, groupID,
				tesseraSource, isClip);
	}

	/**
	 * The name and description are stored under the caller's position i, while the layers are
	 * stored under the index attribute. Layers are parsed only when an index attribute is present.
	 */
	private void parseOutputTag(Node outputtag, int i) {
		String name = "";
		String description = "";
		ArrayList<OutputLayer> layers = new ArrayList<OutputLayer>();
		int id = -1;
		NamedNodeMap att = outputtag.getAttributes();
		int index = -1;
		for (int j = 0; j < att.getLength(); j++) {
			switch (att.item(j).getNodeName().toLowerCase()) {
			case "name": // the output name
				name = att.item(j).getTextContent();
				for (XPressionDevice xd : xpressionDevices) {
					xd.getOutputManager().updateOuputName(i, name);
				}
				break;
			case "description": // the description
				description = att.item(j).getTextContent();
				for (XPressionDevice xd : xpressionDevices) {
					xd.getOutputManager().updateOuputDescription(i,
							description);
				}
				break;
			case "index": // the output index
				index = Integer.parseInt(att.item(j).getTextContent());
				id = index;
				NodeList groupChildren = outputtag.getChildNodes();
				layers = (ArrayList<OutputLayer>) parseOuputSubNodes(
						groupChildren, index);

				for (XPressionDevice xd : xpressionDevices) {
					xd.getOutputManager().updateOuputLayers(id, layers);
				}
				break;
			default:
				IO.Warning("FOUND ITEM "
						+ att.item(j).getNodeName()
						+ " in output attributes.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * The position passed on for each output counts text nodes in the raw child list.
	 */
	private void parseOutputMultiTags(Node outputNode) {
		NodeList children = outputNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "output":
				parseOutputTag(child, i);
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the output tag.   Don't know what to do with it");
				break;
			}
		}
	}

	/**
	 * Each layer child with a num attribute becomes one OutputLayer. A layer without num adds
	 * nothing.
	 */
	private Collection<OutputLayer> parseOuputSubNodes(NodeList groupChildren,
			int index) {
		ArrayList<OutputLayer> returnLayers = new ArrayList<OutputLayer>();
		for (int k = 0; k < groupChildren.getLength(); k++) {
			Node groupChild = groupChildren.item(k);
			switch (groupChild.getNodeName().toLowerCase()) {
			case "layer":
				NamedNodeMap layeratt = groupChild.getAttributes();
				for (int l = 0; l < layeratt.getLength(); l++) {
					switch (layeratt.item(l).getNodeName().toLowerCase()) {
					case "num": // the layer id
						int layer = Integer.parseInt(layeratt.item(l)
								.getTextContent());
						returnLayers
								.add(parseOuputLayerSubNodes(groupChild, index,
										layer));
						break;
					default:
						IO.Warning("FOUND ITEM "
								+ layeratt.item(l).getNodeName()
								+ " in layer attributes.   Don't know what to do with it");
						break;
					}
				}
				break;
			default:
				IO.Warning("FOUND ITEM " + groupChild.getNodeName()
						+ " in output tags.   Don't know what to do with it");
				break;
			}
		}
		return returnLayers;
	}

	/**
	 * The take ID and scene name come from primaryItem attributes; without them, the layer keeps
	 * -1 and an empty scene.
	 */
	private OutputLayer parseOuputLayerSubNodes(Node groupChild, int index,
			int layer) {
		String scene = "";
		int takeid = -1;
		NodeList layerChildren = groupChild.getChildNodes();
		for (int m = 0; m < layerChildren.getLength(); m++) {
			Node layerChild = layerChildren.item(m);
			switch (layerChild.getNodeName().toLowerCase()) {
			case "primaryitem":
				NamedNodeMap itematt = layerChild.getAttributes();
				for (int l = 0; l < itematt.getLength(); l++) {
					switch (itematt.item(l).getNodeName().toLowerCase()) {
					case "takeid": // the take id
						takeid = Integer.parseInt(itematt.item(l)
								.getTextContent());
						break;
					case "scenename": // the scene name
						scene = itematt.item(l).getTextContent();
						break;
					default:
						IO.Warning("FOUND ITEM "
								+ itematt.item(l).getNodeName()
								+ " in primaryItem attributes.   Don't know what to do with it");
						break;
					}
				}
				break;
			default:
				IO.Warning("FOUND ITEM " + layerChild.getNodeName()
						+ " in layer nodes.   Don't know what to do with it");
				break;
			}
		}
		return new OutputLayer(layer, scene, takeid);
	}

	/**
	 * Project IDs are assigned 0, 1, 2 over project elements only, in document order. The return
	 * value tells the caller whether any project element was found.
	 */
	private boolean parseProjectsTag(Node projectNode) {
		NodeList children = projectNode.getChildNodes();
		int num = children.getLength();
		int projID = -1;
		boolean projectFound = false;
		for (int i = 0; i < num; i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "project":
				projectFound = true;
				String name = "";
				String path = "";
				int majorVer = 0;
				int minorVer = 0;
				int revision = 0;
				String description = "";
				String author = "";
				String company = "";
				String client = "";
				String department = "";
				projID++;
				NamedNodeMap att = child.getAttributes();
				for (int j = 0; j < att.getLength(); j++) {
					switch (att.item(j).getNodeName().toLowerCase()) {
					case "name": // the project name
						name = att.item(j).getTextContent();
						break;
					case "path": // the project path
						path = att.item(j).getTextContent();
						break;
					case "majorversion":
						majorVer = Integer.parseInt(att.item(j)
								.getTextContent());
						break;
					case "minorversion":
						minorVer = Integer.parseInt(att.item(j)
								.getTextContent());
						break;
					case "revision":
						revision = Integer.parseInt(att.item(j)
								.getTextContent());
						break;
					case "description":
						description = att.item(j).getTextContent();
						break;
					case "author":
						author = att.item(j).getTextContent();
						break;
					case "client":
						client = att.item(j).getTextContent();
						break;
					case "department":
						department = att.item(j).getTextContent();
						break;
					case "company":
						company = att.item(j).getTextContent();
						break;
					default:
						IO.Warning("FOUND ITEM "
								+ att.item(j).getNodeName()
								+ " in project attributes.   Don't know what to do with it");
						break;
					}
				}
				for (XPressionDevice xd : xpressionDevices) {
					xd.getProjectManager().updateProject(projID, name, path,
							majorVer, minorVer, revision, description, author,
							company, client, department);
				}
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the project tag.   Don't know what to do with it");
				break;
			}
		}
		return projectFound;
	}

	/**
	 * The version child is read and discarded. The reply is sent only when a token child replaced
	 * the "none" default.
	 */
	private void parseTokenInfoTag(Node tokenNode) {
		NodeList children = tokenNode.getChildNodes();
		int num = children.getLength();
		String token = "none";
		for (int i = 0; i < num; i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "version": // the version is not used
				child.getTextContent();
				break;
			case "token":
				token = child.getTextContent();
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the version tag.   Don't know what to do with it");
				break;
			}
		}

		if (token != null && !"none".equals(token)) {
			// Reply with the MD5 digest of the magic prefix and the token
			String toCalculate = MAGICHASHSTRING + token;
			String hash = "";
			try {
				hash = MD5(toCalculate);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The hash stays empty when the digest could not be computed, and then no reply is
			// sent.
			if (hash != null && !hash.isEmpty()) {
				parent.replyToAuthenticationToken(hash);
			}
		}
	}

	/**
	 * Each byte becomes two hex digits, high nibble first. The do-while runs exactly twice, as
	 * two_halfs goes from 0 to 1. The mask keeps negative bytes correct: byte -1 gives (-1 >>> 4)
	 * & 0x0F = 15, written as "f". Example: 0x3C becomes "3c", and the result is uppercased, so
	 * "3C".
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((halfbyte >= 0) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString().toUpperCase();
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as uppercase hex; the 16-byte digest gives 32
	 * characters.
	 */
	public static String MD5(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(text.getBytes("UTF-8"), 0, text.length());
		byte[] md5hash = md.digest();
		return convertToHex(md5hash);
	}

	/**
	 * Each recognised child sets one part of every device's RPC version. The numeric parts must
	 * parse as integers.
	 */
	private void parseVersionInfoTag(Node versionNode) {
		NodeList children = versionNode.getChildNodes();
		int num = children.getLength();
		for (int i = 0; i < num; i++) {
			Node child = children.item(i);
			switch (child.getNodeName().toLowerCase()) {
			case "name":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getRPCVersion().setRpc_name(child.getTextContent());
				}
				break;
			case "major":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getRPCVersion().setRpc_major_ver(
							Integer.parseInt(child.getTextContent()));
				}
				break;
			case "minor":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getRPCVersion().setRpc_minor_ver(
							Integer.parseInt(child.getTextContent()));
				}
				break;
			case "release":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getRPCVersion().setRpc_release(
							Integer.parseInt(child.getTextContent()));
				}
				break;
			case "build":
				for (XPressionDevice xd : xpressionDevices) {
					xd.getRPCVersion().setRpc_build(
							Integer.parseInt(child.getTextContent()));
				}
				break;
			default:
				IO.Warning("Found a "
						+ child.getNodeName()
						+ " in the version tag.   Don't know what to do with it");
				break;
			}
		}

	}

	/**
	 * Hands out queued take IDs in the order the sequencer reply listed them, removing each one.
	 * Returns -1 once the queue is empty.
	 */
	public Integer getNextPublishedFieldID() {
		if (takeitemsToRequest.size() > 0) {
			Integer toreturn = takeitemsToRequest.get(0);
			takeitemsToRequest.remove(0);
			return toreturn;
		}
		return -1;
	}

	/**
	 * Null and already registered panels are ignored, so no panel is listed twice.
	 */
	public void addPanelInterface(PanelInterface pi) {
		if (pi != null && !this.panelInterfaces.contains(pi))
			this.panelInterfaces.add(pi);
	}

	/**
	 * Null and already registered devices are ignored; the order of additions decides which panel
	 * each device is paired with.
	 */
	public void addXPressionDevice(XPressionDevice xd) {
		if (xd != null && !this.xpressionDevices.contains(xd))
			this.xpressionDevices.add(xd);

	}

	public void removePanelInterface(PanelInterface pi) {
		this.panelInterfaces.remove(pi);
	}

	public void removeXPressionDevice(XPressionDevice xd) {
		this.xpressionDevices.remove(xd);
	}

	/**
	 * Clears the remembered message so an identical next message is processed instead of dropped.
	 */
	public void resetLastCommand() {
		last = "";
	}
}
