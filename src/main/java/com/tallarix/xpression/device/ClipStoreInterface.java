/*
 * Fetches the full clip list from an HTTP clip store in pages of twenty and hands it to the panel.
 * getClipList resets both maps. getAllClips then requests each page, parses it into a DOM and
 * walks the result, clip, clip nesting. Each clip with an id and a guid goes into the id-keyed
 * clip map and into a "name (guid)" to guid lookup. The page loop stops once the start index
 * reaches the totalcount read from each response. The maps reach the panel only after every page
 * succeeds, and the refresh-done signal is sent afterwards even after an I/O or XML error.
 */
package com.tallarix.xpression.device;

import com.tallarix.xpression.model.Clip;
import com.tallarix.xpression.panelInterface.PanelInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClipStoreInterface {
	private static Logger logger  = LoggerFactory.getLogger(ClipStoreInterface.class); 

	private final String host;
	private final int port;
	/**
	 * Starting bound for the page loop, so the first request is always made before any real total
	 * is known.
	 */
	private static final int MAX_NUMBER_OF_CLIPS = 99999999;
	private static final String GUID_ATTRIBUTE_NAME = "guid";
	private static final String ID_ATTRIBUTE_NAME = "id";
	private static final String CLIPNAME_NODE_NAME = "name";
	/**
	 * The top-level and per-clip elements share one tag name; they are told apart by depth: a clip
	 * child of result versus a clip child of that clip.
	 */
	private static final String TOPLEVEL_CLIPS_NODE_NAME = "clip";
	private static final String INDIVIDUAL_CLIP_NODE_NAME = "clip";
	private static final String RESULT_NODE_NAME = "result";
	
	private static final String TOTAL_COUNT_ATTRIBUTE_NAME = "totalcount";
	private PanelInterface pi;
	/**
	 * Clips keyed by id, so a repeated id replaces the earlier clip and iteration runs in
	 * ascending id order.
	 */
	private TreeMap<Integer, Clip> clips;
	/**
	 * Keys compare case-insensitively, so "Intro (A1)" and "intro (a1)" are one entry and the
	 * later guid wins.
	 */
	private TreeMap<String, String> clipConstraintsNameToKey;
	/**
	 * Page size: sent as maxresults and also the step by which the start index advances.
	 */
	private static final int NUM_RESULTS_TO_FETCH = 20;
	
	public ClipStoreInterface(String host, int port, PanelInterface panelInterface) {
		this.host = host;
		this.port = port;
		this.pi = panelInterface;
		clips = new TreeMap<Integer, Clip>();
		clipConstraintsNameToKey = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}
	
	// Step through the getclips HTTP function to request more clips (in chunks)
	// until reach the end of the list
	public void getClipList() {
		// Fresh maps on every refresh, so clips gone from the store do not linger from an earlier
		// list.
		clips = new TreeMap<Integer, Clip>();
		clipConstraintsNameToKey = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try {
			getAllClips();
			pi.updateClipsParam(clips);
			pi.updateClipConstraintList(clipConstraintsNameToKey);
		} catch (IOException | SAXException e) {
			// already logged; the panel keeps the clip list it had rather than a part of the new one
		}
		pi.setRefreshClipDone();
	}

	private void getAllClips() throws IOException, SAXException {
		Integer numClipsReceived = 0;
		int totalNumberOfClips = MAX_NUMBER_OF_CLIPS;
		
		// With totalcount 45 the requests start at 0, 20 and 40, after which the index is 60 and
		// the loop ends; a missing totalcount gives -1 and an empty response gives 0, both ending
		// the loop after one page.
		while (numClipsReceived < totalNumberOfClips) {
			String xmlResponse = requestClipListANDNumberOfClips(numClipsReceived);
			Element top = convertStringToXMLNode(xmlResponse);
			// The total is reread from every page, so the bound follows the store if its count
			// changes during the fetch.
			totalNumberOfClips = getTotalNumberOfClips(top);
			parseXMLReturnedFromHTTPServer(top);
			numClipsReceived += NUM_RESULTS_TO_FETCH;
		}
	}

	
	private int getTotalNumberOfClips(Element top) {
		if (top == null) return 0;
		if (top.getNodeName().equals(RESULT_NODE_NAME)) {
			// the first clip element in document order is the top-level one, whatever text
			// stands before it
			Node itemNode = top.getElementsByTagName(TOPLEVEL_CLIPS_NODE_NAME).item(0);
			if (itemNode != null) {
				return getTotalCountAttribute(itemNode);
			}
		}
		return 0;
	}

	
	private int getTotalCountAttribute(Node clipNode) {
		// -1 when the attribute is absent; a non-numeric value throws NumberFormatException.
		int totalCount = -1;
		Node totalCountAttr = clipNode.getAttributes().getNamedItem(TOTAL_COUNT_ATTRIBUTE_NAME);
		if (totalCountAttr != null) totalCount = Integer.parseInt(totalCountAttr.getTextContent());
		return totalCount;
	}
	
	private String requestClipListANDNumberOfClips(int startIndex) throws IOException {
		StringBuilder result = new StringBuilder();
	    try {
		    // Asks for at most NUM_RESULTS_TO_FETCH clips starting at startIndex.
		    URL url = new URL("http://" + host + ":" + port + "/clipstore/getclips?startindex=" + startIndex + "&maxresults=" + NUM_RESULTS_TO_FETCH);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setRequestMethod("GET");
		    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
			    String line;
			    // readLine drops line terminators, so the lines are joined with nothing between
			    // them before parsing.
			    while ((line = reader.readLine()) != null) {
			    	result.append(line);
			    }
		    }
	    } catch (IOException e) {
	    	// Logged here and rethrown, so getClipList abandons the whole refresh.
	    	logger.error("Request clip count failed. Error {}", e.getMessage());
	    	throw e;
	    }
		return result.toString();
	}

	
	private void parseXMLReturnedFromHTTPServer(Element top) {
		if (top == null) return;
		if (top.getNodeName().equals(RESULT_NODE_NAME)) {
			parseResultTag(top);
		}
	}

	private Element convertStringToXMLNode(String xml) throws SAXException, IOException {
		Element top = null;
		// A null or blank body yields null, which the callers read as a total of zero and nothing
		// to parse.
		if (xml == null || xml.trim().equals("")) return null;
		DOMParser parser = new DOMParser();
	    try {
			// Do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(xml)));
			Document doc = parser.getDocument();
			top = doc.getDocumentElement();
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			throw e;
		}
	    return top;
	}

	private void parseResultTag(Element resultNode) {
		NodeList children = resultNode.getChildNodes();
		for (int i = 0 ; i < children.getLength() ; i++) {
			Node child = children.item(i);
			// Only direct children named clip count as top-level; text and other nodes are
			// skipped.
			if (child.getNodeName().equals(TOPLEVEL_CLIPS_NODE_NAME)) {
				parseTopLevelClipNode(child);
			}
		}
	}

	private void parseTopLevelClipNode(Node topClipNode) {
		NodeList children = topClipNode.getChildNodes();
		for (int i = 0 ; i < children.getLength() ; i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals(INDIVIDUAL_CLIP_NODE_NAME)) {
				parseIndividualClipNodes(child);
			}
		}
	}

	private void parseIndividualClipNodes(Node clipNode) {
		String guid = getGUIDAttribute(clipNode);
		int id = getIDAttribute(clipNode);
		String name = getNameNode(clipNode);
		// A clip is kept only with an id and a non-empty guid; the name may be empty.
		if (id != -1 && guid.length() > 0) {
			clips.put(id, new Clip(id, name, guid));
			clipConstraintsNameToKey.put(getConstraintValue(name, guid), guid);
		}
	}

	private String getConstraintValue(String name, String guid) {
		return name + " (" + guid + ")";
	}

	private String getNameNode(Node clipNode) {
		String name = "";
		NodeList children = clipNode.getChildNodes();
		for (int i = 0 ; i < children.getLength() ; i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals(CLIPNAME_NODE_NAME)) {
				// With several name children the last one wins; with none the name stays empty.
				name = child.getTextContent();
			}
		}
		return name;
	}

	private int getIDAttribute(Node clipNode) {
		int id = -1;
		Node idAttr = clipNode.getAttributes().getNamedItem(ID_ATTRIBUTE_NAME);
		if (idAttr != null) id = Integer.parseInt(idAttr.getTextContent());
		return id;
	}

	private String getGUIDAttribute(Node clipNode) {
		String guid = "";
		Node guidAttr = clipNode.getAttributes().getNamedItem(GUID_ATTRIBUTE_NAME);
		if (guidAttr != null) guid = guidAttr.getTextContent();
		return guid;
	}	
}
