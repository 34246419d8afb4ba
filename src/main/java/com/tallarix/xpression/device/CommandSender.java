/*
 * Builds XML command messages for a remote server's /rpc addresses, frames each one with a
 * little-endian length header, and writes it to the output stream that the GenericConnection hands
 * over in connected. Framed replies are read back, trimmed to their XML and passed, with any
 * binary attachment, to an XPressionXMLParser. The connection must call connected before anything
 * is sent, because until then the stored stream is null and sends are silently dropped. One
 * instance can be shared by several devices, panel interfaces and wrapper users; the most recently
 * set device and panel interface are current, and the connection is closed when the last wrapper
 * user or device leaves. New take items are tracked through fields that the create methods set and
 * that informAboutIDEvent consumes when the new ID arrives.
 */
package com.tallarix.xpression.device;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.xpression.httpserver.LocalHTTPServer;
import com.tallarix.xpression.model.OnePublishedField;
import com.tallarix.xpression.model.PublishedObject;
import com.tallarix.xpression.model.Vector2D;
import com.tallarix.xpression.model.Vector3D;
import com.tallarix.xpression.ogscript.CommandSenderWrapper;
import com.tallarix.xpression.ogscript.XPressionConnectionManager;
import com.tallarix.xpression.panelInterface.PanelInterface;
import com.tallarix.xpression.utils.IO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CommandSender implements GenericConnection.ICommandProcessor, IMustBeClosed 
{
	/**
	 * The shared connection; this sender registers itself as its processor and receives the
	 * connected, read and disconnected callbacks.
	 */
	private GenericConnection genericConn;
	private boolean connected = false;
	/**
	 * Volatile because close can run on one thread while sends and reads check it on others. Once
	 * true, sendBytesToWire throws and readAndProcessCommand returns false.
	 */
	private volatile boolean closed = false;
	/**
	 * Guards every write so that whole frames from different threads never interleave on the
	 * stream; close and each read notify waiters on it.
	 */
	private Object ackLock = new Object();
	/**
	 * Null until connected stores the stream; sendBytesToWire returns without writing while it is
	 * null.
	 */
	private DataOutputStream dos;
	private Socket socket;

	/**
	 * Wrapper users counted by registerUse and unregisterUse; close(CommandSenderWrapper) tears
	 * the connection down when this reaches zero.
	 */
	private List<CommandSenderWrapper> usersOfThisCommandSender;

	/**
	 * Binary attachment of the frame being handled, or null when that frame has none; the parser
	 * receives this field.
	 */
	private ByteArrayOutputStream replyBuffer = null;
	private XPressionXMLParser xmlParser = null;
	
	/**
	 * Current device. It receives online state and raw messages from handleResponse and supplies
	 * the sequence and material managers used to build updates.
	 */
	private XPressionDevice xpressionDevice;
	/**
	 * All devices sharing this sender; close(XPressionDevice) chooses a new current device from
	 * here.
	 */
	private List<XPressionDevice> connectedDevices;
	
	private boolean initialized = false;
	/**
	 * Time of the last send in milliseconds; heartbeat compares it with the current time.
	 */
	private long lastTxTime;
	
	private int lastIDCreated; // -1 while waiting for the ID of a newly added take item, 0 once it has arrived
	private PanelInterface panelInterface; // only one panelInterface at a time.
	private List<PanelInterface> connectedPanelInterfaces;
	

	private int groupToMoveNewTakeItemTo; // withn the createIDFromClip or Scene the new takeItem's ID cannot be known until it returns, so the group cannot be changed
											// there and then.  This variable tells the sender a group to set this new id.  Default is -1 and setting it to this does 
											// nothing. Only move if it is not -1
	
	private String nameToGiveNewTakeItem;

	/**
	 * Starts with one device and one panel interface, each both current and the first entry of its
	 * list, so the two lists begin paired by index. The parser is built with the same device,
	 * panel interface and HTTP server.
	 */
	public CommandSender(GenericConnection connection,LocalHTTPServer httpserver,PanelInterface pi,XPressionDevice xd) 
	{
		genericConn = connection;
		xmlParser = new XPressionXMLParser(this,pi,httpserver,xd);
		this.connectedDevices = new ArrayList<>();
		this.connectedDevices.add(xd);
		
		this.connectedPanelInterfaces = new ArrayList<>();
		this.connectedPanelInterfaces.add(pi);
		
		this.xpressionDevice = xd;
		this.panelInterface = pi;
		// From here on the connection delivers its callbacks to this instance.
		connection.setProcessor(this);
		usersOfThisCommandSender = new ArrayList<>();

	}

	public boolean isConnected() 
	{
		return connected;
	}

	
	/**
	 * Throws once closed and returns silently when no stream is given. The ackRequired flag is not
	 * read, and the write happens under ackLock.
	 */
	public void sendBytesToWire(DataOutputStream inDos, byte[] bytes, boolean ackRequired) throws IOException 
	{
		if (closed) throw new IOException("Closed");
		
		if (inDos == null) return;
		
		synchronized (ackLock) 
		{
			inDos.write(bytes);
		}
	}

	
	/**
	 * Prepends the XML declaration, logs the message on one line with token contents masked, and
	 * frames it as three little-endian ints (total length = XML bytes + 8, XML byte count, 0)
	 * followed by the UTF-8 bytes. For 100 bytes of XML the header is 108, 100, 0 and the frame is
	 * 112 bytes. Any IOException, including the closed case, is printed and not rethrown, so
	 * callers get no sign of a failure.
	 */
	private void sendMessageToXPN(String message) 
	{
		message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + message;
		// authentication tokens are masked in the log
		IO.Info("IN_MSG", "SENDING: " + message.replaceAll("\n","").replaceAll("\r","")
				.replaceAll("<token>.*?</token>", "<token>***</token>"));
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Lengths are taken from the UTF-8 bytes, not from the string, so multi-byte
			// characters are counted correctly.
			byte[] byteArray = message.getBytes("UTF-8");
			int xmlLength = byteArray.length;
			int totalLength = xmlLength + 8;
			// One 4-byte buffer is reused for all three ints. Each flip puts the position back to
			// 0, so the next putInt overwrites it, and array returns the whole backing array.
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(totalLength);
			bb.flip();
			baos.write(bb.array());
			bb.putInt(xmlLength);
			bb.flip();
			baos.write(bb.array());
			bb.putInt(0);
			bb.flip();
			baos.write(bb.array());
			baos.write(byteArray);
			// The time is stamped before the write, so heartbeat treats this message as recent
			// traffic.
			lastTxTime = System.currentTimeMillis();
			sendBytesToWire(dos, baos.toByteArray(), false);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	
	public void setInitialized(boolean init) 
	{
		initialized = init;
	}


	/**
	 * Sent by connected as the first message of each connection; the reply presumably leads to
	 * replyToAuthenticationToken, though that call is outside this class.
	 */
	public void sendAuthenticationMessage() {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/authenticate\" id=\"1\"/>");
	}

	/**
	 * The hash goes inside a token element, which sendMessageToXPN masks when logging.
	 */
	public void replyToAuthenticationToken(String hash) 
	{
		
		StringBuffer message = new StringBuffer("<cmd method=\"put\" addr=\"/rpc/authenticate\" id=\"1\">");
		message.append("  <token>" + hash + "</token>");
		message.append("</cmd>");
		sendMessageToXPN(message.toString());
	}

	/**
	 * Resets the parser's last-command state before the sequencer request; getSceneList does the
	 * same.
	 */
	public void getSequenceInfo() 
	{
		xmlParser.resetLastCommand();
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/\" id=\"1\"/>");
	}
	
	public void getMaterialInfo()
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/byindex/0/materials\" id=\"1\"/>");
	}

	public void getTesseraSourceInfo()
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/tessera/sources\" id=\"1\"/>");
	}
	
	public void getClipIPAndPort()
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/clips\" id=\"1\"/>");
	}
	
	public void getOutputInfo() 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/outputs\" id=\"1\"/>");
	}
	
	public void getDetailedOutputInfo()
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/outputs/state\" id=\"1\"/>");
	}

	public void getProjectInfo() {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects\" id=\"1\"/>");
	}

	public void getVersionInfo() {
		sendMessageToXPN("<cmd addr=\"/rpc/versioninfo\"/>");
	}

	public void getSequenceThumbnail(int i) {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + i + "/thumbnail\" id=\"1\"/>");
	}

	public void getSequenceDetails(int takeID) {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/publishedobjects\" id=\"1\"/>");
	}

	/**
	 * Asks the parser for the next take ID whose published objects are still wanted. A value of -1
	 * means none is left, and nothing is sent.
	 */
	public void getNextSequenceDetail() {
		Integer next = xmlParser.getNextPublishedFieldID();
		if (next.intValue() !=-1) {
			sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + next + "/publishedobjects\" id=\"1\"/>");
		}
	}

	public void getTesseraMode() {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/tessera\" id=\"1\"/>");
	}

	public void getSceneList() {
		xmlParser.resetLastCommand();
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/byindex/0/scenes/\" id=\"1\"/>");
	}

	public void getSequenceDatalinqKeys(int takeID) {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/datalinqkeys\" id=\"1\"/>");

	}

	
	// ***************** TAKE SEQUENCE *******************************************/
	public void takeSequence(int takeID) 
	{
		// get the first item in the group 
		takeID = xpressionDevice.getSequenceManager().getFirstSequenceInGroup(takeID);
		
		// takeID now holds the first sequence in its group, so the execute command targets that
		// item and not the ID the caller passed.
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/execute\" id=\"1\"/>");
	}

	// ***************** 	CUE SEQUENCE 	*******************************************/
	public void cueSequence(int takeID) 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/cue\" id=\"1\"/>");
	}
	
	// ***************** 	CLOSE PROJECT 	*******************************************/
	public void closeProject(int projectID) 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/byindex/" + projectID + "/close\" id=\"1\"/>");
	}
	
	// ***************** 	CLOSE ALL PROJECT 	*******************************************/
	public void closeAllProjects() 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/closeall\" id=\"1\"/>");
	}
		
	/** 
	 * 
	 *  LOAD PROJECT 
	 * 
	 * @param project
	 */
	public void loadProject(String project)
	{
		// The project name is escaped and then placed in the address path; addProject does the
		// same.
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/load/" + 
					XMLUtils.replaceSpecialCharacters(project) + "\" id=\"1\"/>");
	}


	/** 
	 * 
	 *  ADD PROJECT 
	 * 
	 * @param project
	 */
	public void addProject(String project)
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/add/" + 
				XMLUtils.replaceSpecialCharacters(project) + "\" id=\"1\"/>");
	}
	
	//****************** TAKE OFFLINE SEQUENCE ************************************/
	public void takeOfflineSequence(int takeID) 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/takeoffline\" id=\"1\"/>");

	}

	
	
	//**************** UPDATE THE VALUE OF AN XPN FIELD ****************************/ 
	public void updatePublishedField(int takeID,String object, String type, Object value) {
		// Only String values are escaped. Numbers and other objects are inserted with toString,
		// and the vector cases need a Float.
		if (value instanceof String) {
			value = XMLUtils.replaceSpecialCharacters((String) value);
		}
		
		// Field names can contain whitespace; map the whitespace-free name back to the real one
		Map<Integer,PublishedObject> objects = xpressionDevice.getSequenceManager().getPublishedObjectsForSequence(takeID);
		
		// Maps a whitespace-free object name back to the real name. If several objects match, the
		// last one in iteration order wins; if none matches, the name is used unchanged.
		for (Integer key : objects.keySet()) {
			String possible = objects.get(key).getNameNoSpace();
			if (possible.equals(object)) {
				object = objects.get(key).getName();
			}
		}
		
		
		
		// If we are doing the DL_Key hande weird formatting for this one
		if ("DL_Key".equals(object)) {
			// For the DL_Key object, the whitespace-free type is mapped back to the real key type,
			// and the update goes to the datalinqkeys address instead of publishedobjects.
			for (Integer key : objects.keySet()) {
				if (objects.get(key).getName().equals("DL_Key")) {
					Collection<OnePublishedField> keys = objects.get(key).getItems();
					for (OnePublishedField ptype : keys) {
						if (ptype.getTypeNoSpace().equals(type)) {
							type = ptype.getType();
						}
					}
				}
			}
			updateDatalinqKey(takeID,type, value);
			return;
			
		}
		
		String face = "";
		// Skips the 8 letters of material and one separator character: "material_Front" gives face
		// "Front" and type "material".
		if (type.startsWith("material")) {
			face = XMLUtils.replaceSpecialCharacters(type.substring(9));
			type = "material";
		}
		
		StringBuffer message = new StringBuffer("<cmd method=\"put\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/publishedobjects\" id=\"1\">");
		message.append("  <publishedObjects>");
		message.append("    <object name=\"" + XMLUtils.replaceSpecialCharacters(object) + "\">");
		message.append("      <items>");
		// Any type without a case here returns before anything is sent.
		switch (type) {
		case "text":
			message.append("        <item type=\"" + type + "\" sourceType=\"static\">");
			message.append("          <text>" + value + "</text>");
			message.append("        </item>");
			break;
		case "material":
			message.append("        <item type=\"Material\">");
			message.append("          <face name=\"" + face + "\">");
			// The material manager resolves a name to an ID. A non -1 ID is sent as mtype 1,
			// otherwise the raw value is sent.
			int matid = xpressionDevice.getMaterialManager().getMaterialIDFor((String) value);
			// The default name forces the ID to -1 and the value to empty, so it falls through to
			// mtype 0 with an empty filename.
			if (value.equals("Default Scene Material")) {
				matid = -1;
				value = "";
			}
			if (matid !=-1) {
				message.append("            <mtype>1</mtype>");
				message.append("            <matid>" + matid + "</matid>");
			} else {
				// A value starting with # goes as mtype 3 in a value element; any other unresolved
				// value goes as a filename.
				if (value.toString().startsWith("#")) { // if we have a # only provide the value
					message.append("            <mtype>3</mtype>");
					message.append("            <value>" + value + "</value>");
				} else {
					message.append("            <mtype>0</mtype>");
					message.append("            <filename>" +value + "</filename>");
				}
			}	
			message.append("          </face>");
			message.append("        </item>");
			break;
		case "pivot_x":
		case "pivot_y":
		case "pivot_z":
		case "rotation_x":
		case "rotation_y":
		case "rotation_z":
		case "scale_x":
		case "scale_y":
		case "scale_z":
		case "position_x":
		case "position_y":
		case "position_z":
			// Cuts the axis suffix, so "rotation_y" gives "rotation". The current vector for that
			// field is fetched, so only the named axis changes and the other two keep their stored
			// values.
			String shorttype = type.substring(0,type.lastIndexOf("_"));
			shorttype = XMLUtils.replaceSpecialCharacters(shorttype);
			Vector3D current = (Vector3D)xpressionDevice.getSequenceManager().getPublishedFieldValueForSequence(takeID,object,shorttype);
			float x = current.getX();
			float y = current.getY();
			float z = current.getZ();
			// (float)value needs value to be a Float; an Integer or Double here throws
			// ClassCastException.
			if (type.endsWith("_x")) {
				x = (float)value;
			}
			if (type.endsWith("_y")) {
				y =  (float)value;
			}
			if (type.endsWith("_z")) {
				z = (float)value;
			}
			message.append("        <item type=\"" + shorttype + "\" sourceType=\"static\">");
			message.append("          <" + shorttype +" x=\"" +x +"\" y=\"" +y +"\" z=\"" +z +"\"/>");
			message.append("        </item>");
			break;
		case "texturepos_x":
		case "texturepos_y":
		case "texturescale_y":
		case "texturescale_x":
			// Same axis approach for two-dimensional texture fields. shorttype2 names the element,
			// and displayType, derived from it, becomes the item type.
			String shorttype2 = type.substring(0,type.lastIndexOf("_"));
			Vector2D current2 = (Vector2D)xpressionDevice.getSequenceManager().getPublishedFieldValueForSequence(takeID,object,shorttype2);
			float x2 = current2.getX();
			float y2 = current2.getY();
			
			if (type.endsWith("_x")) {
				x2 = (float)value;
			}
			if (type.endsWith("_y")) {
				y2 = (float)value;
			}
			
			// Any prefix other than texturepos, meaning texturescale, gets "Texture Scale".
			String displayType="Texture Scale";
			if (shorttype2.equals("texturepos")) {
				displayType="Texture Position";
			}
			
			
			message.append("        <item type=\"" + displayType + "\" sourceType=\"static\">");
			message.append("          <" + shorttype2 +" x=\"" +x2 +"\" y=\"" +y2 +"\"/>");
			message.append("        </item>");
			break;
			
		case "visibility":
			message.append("        <item type=\"Visibility\">");
			message.append("          <value>" + value + "</value>");
			message.append("        </item>");
			break;
		default:
			// unknown field types are not sent
			return;
		}

		message.append("      </items>");
		message.append("    </object>");
		message.append("  </publishedObjects>");
		message.append("</cmd>");
		sendMessageToXPN(message.toString());
	}

	/**
	 * Escapes the key name and any String value, then sends one key and value to the item's
	 * datalinqkeys address.
	 */
	private void updateDatalinqKey(int takeID, String type, Object value) 
	{
		StringBuffer message = new StringBuffer("<cmd method=\"put\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/datalinqkeys\" id=\"1\">");
		if (value instanceof String) {
			value = XMLUtils.replaceSpecialCharacters((String) value);
		}
		message.append("  <datalinqkeys>");
		message.append("    <key name=\"" + XMLUtils.replaceSpecialCharacters(type) + "\">");
		message.append("      <value>" + value + "</value>");
		message.append("    </key>");
		message.append("  </datalinqkeys>");
		message.append("</cmd>");
		sendMessageToXPN(message.toString());
	}

	
	/**
	 * Refreshes only while the sender is not initialized.
	 */
	protected void refreshAll()
	{
		refreshAll(false);
	}
	
	/**
	 * Requests version, project, output and detailed output information. Without force this
	 * happens only until setInitialized(true) has been called.
	 */
	public void refreshAll(boolean force) 
	{
		// first, if we are initialised do nothing unless told so.
		if (!initialized || force) 
		{
			getVersionInfo();
			getProjectInfo();
			getOutputInfo();
			getDetailedOutputInfo();
		}
	}

	
	/**
	 * Drops one wrapper user and closes the connection once no user is left. It closes even when
	 * the wrapper was never registered, if the list is already empty.
	 */
	public void close(CommandSenderWrapper commandSenderWrapper) {
		
		if (this.usersOfThisCommandSender.contains(commandSenderWrapper)) {
			this.unregisterUse(commandSenderWrapper);
		}
		
		// no-one wants to talk to this command sender any more? It has done its job, close it.
		if (this.usersOfThisCommandSender.size() == 0) {
			this.close();
		}
		
	}
	
	/**
	 * Removes the device and its panel interface from the parser and from both lists before
	 * choosing a new current pair.
	 */
	public void close(XPressionDevice xd) 
	{

		this.xmlParser.removePanelInterface(xd.getPanelInterface());
		this.xmlParser.removeXPressionDevice(xd);
		this.connectedPanelInterfaces.remove(xd.getPanelInterface());
		this.connectedDevices.remove(xd);
		
		// Walks the lists as index-paired, so the last pair with both entries non-null becomes
		// current. If the lists are now empty, the current fields keep the removed device.
		for (int i = 0; i < this.connectedDevices.size(); i ++) 
		{
			XPressionDevice nextXD = this.connectedDevices.get(i);
			PanelInterface pi = this.connectedPanelInterfaces.get(i);
			if (nextXD != null && pi != null)
			{
				this.xpressionDevice = nextXD;
				this.panelInterface = pi;
			}
		}

		// The shared connection is torn down only when the last device leaves.
		if (this.connectedDevices.size() == 0 )
		{
			close();
		}
	}

	/**
	 * Tears the connection down. closed is set before destroying it so further sends fail at
	 * once, and notifyAll wakes threads waiting on ackLock.
	 */
	@Override
	public void close() 
	{
		// Unregisters by host and port before the connection is destroyed.
		XPressionConnectionManager.unregisterRossTalkExConnection(genericConn.getHost(), genericConn.getPort());
		closed = true;
		genericConn.destroyConnection();

		connected = false;
		synchronized (ackLock) {
			ackLock.notifyAll();
		}
	}
	// - ICommandProcessor -------------------------------------------
	@Override
	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) 
	{
		// Ignores the callback when the connection is not started or this sender is already
		// closed, so a late connect cannot revive a closed sender.
		if (!genericConn.isStarted() || closed) return;
		connected = true;
		this.socket = socket;
		this.dos = dos;
		// Each new connection begins with the authentication request.
		sendAuthenticationMessage();
	}

	/**
	 * Returns false only once closed and true otherwise, including when no frame was read. Waiters
	 * on ackLock are notified only when a frame comes back.
	 */
	public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException 
	{
		if (closed) return false;

		byte[] inBytes = readBytesFromWire(dis);

		if (inBytes == null)
		{
			return true;
		}

		synchronized (ackLock)
		{
			ackLock.notifyAll();
		}
		return true;
	}


	/**
	 * Reads one frame. The first three little-endian ints are the full size, the XML size and a
	 * buffer count; the XML bytes follow, then, if the count is 1, four skipped bytes and the
	 * binary data.
	 */
	private byte[] readBytesFromWire(DataInputStream dis) throws IOException 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream replyData = new ByteArrayOutputStream();

		// No read is attempted when the socket is not connected or the connection is not started.
		if (!socket.isConnected() || !genericConn.isStarted()) return null;

		byte[] fullSizeBytes = new byte[4];
		fullSizeBytes[0] = dis.readByte();
		fullSizeBytes[1] = dis.readByte();
		fullSizeBytes[2] = dis.readByte();
		fullSizeBytes[3] = dis.readByte();
		// Each of the three header ints is read one byte at a time with readByte, which throws
		// EOFException if the stream ends part-way.
		int fullSize = ByteBuffer.wrap(fullSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

		byte[] messageSizeBytes = new byte[4];
		messageSizeBytes[0] = dis.readByte();
		messageSizeBytes[1] = dis.readByte();
		messageSizeBytes[2] = dis.readByte();
		messageSizeBytes[3] = dis.readByte();
		int messageSize = ByteBuffer.wrap(messageSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

		byte[] buffersBytes = new byte[4];
		buffersBytes[0] = dis.readByte();
		buffersBytes[1] = dis.readByte();
		buffersBytes[2] = dis.readByte();
		buffersBytes[3] = dis.readByte();
		int buffers = ByteBuffer.wrap(buffersBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

		// A negative XML size makes the method return null after the header has been consumed, and
		// nothing is handled.
		if (messageSize < 0) return null;

		// a message without a binary buffer must not reach the parser with an earlier one
		replyBuffer = null;

		// handle (String) message
		for (int i=0; i<messageSize; i++) 
		{
			int msg = dis.read();
			baos.write(msg);
		}

		// Binary length is fullSize - 12 - messageSize: with fullSize 112 and messageSize 60, 40
		// bytes are read.
		if (buffers == 1) 
		{
			byte[] unusedBytes = new byte[4];
			unusedBytes[0] = dis.readByte();
			unusedBytes[1] = dis.readByte();
			unusedBytes[2] = dis.readByte();
			unusedBytes[3] = dis.readByte();

			for (int i=messageSize; i<(fullSize-12); i++) {
				int msg = dis.read();
				replyData.write(msg);
			}
			// The buffer is kept in the field, and handleResponse passes the field to the parser.
			replyBuffer = replyData;
		}

		// The bytes are decoded as UTF-8 and handled on this reading thread.
		handleResponse(baos.toString("UTF-8"), replyData);
		return null;
	}

	/**
	 * Any reply marks the current device online and forwards the raw message to it before the XML
	 * is parsed.
	 */
	private void handleResponse(String message, ByteArrayOutputStream replyData) 
	{
		if (xpressionDevice != null) 
		{
			xpressionDevice.setOnline(true);
			xpressionDevice.messageReceived(message.getBytes(StandardCharsets.UTF_8));
		}
		String xml = extractXMLFromString(message);
		xmlParser.handle(xml, replyBuffer);
	}


	/**
	 * Keeps the text from the first < to the last >, dropping any bytes outside the XML.
	 */
	private String extractXMLFromString(String message) 
	{
		int first = message.indexOf("<");
		int last = message.lastIndexOf(">")+1;
		return message.substring(first, last);
	}

	/**
	 * Only clears the flag; heartbeat then marks the device offline.
	 */
	@Override
	public void disconnected(Socket socket) 
	{
		connected = false;
	}

	/**
	 * Escapes String values and sends one item property to the item's address. Types without a
	 * case return without sending.
	 */
	public void updateSequenceItem(int takeID, String type, Object value) 
	{
		StringBuffer message = new StringBuffer("<cmd method=\"put\" addr=\"/rpc/sequencer/itembyid/" + takeID + "/\" id=\"1\">");
		message.append("<item>");

		if (value instanceof String) {
			value = XMLUtils.replaceSpecialCharacters((String) value);
		}
		switch (type) 
		{
			case "takeid":
				message.append("<id>" + value + "</id>");
				break;
			case "name":
				message.append("<name>" + value + "</name>");
				break;
			case "layer":
				message.append("<layer>" + value + "</layer>");
				break;
			case "framebuffer":
				message.append("<framebuffer>" + value + "</framebuffer>");
				break;
			case "serverChannel":
				message.append("<serverChannel>" + value + "</serverChannel>");
				break;
			default:
				// unknown item types are not sent
				return;
		}
		message.append("</item>");
		message.append("</cmd>");
		sendMessageToXPN(message.toString());
	}


	/**
	 * While disconnected, marks the current device offline. While connected and silent for 5000 ms
	 * or more, sends a version request, which also updates lastTxTime.
	 */
	public void heartbeat() 
	{
		if (!this.isConnected()) {
			this.xpressionDevice.setOnline(false);
			return;
		} else {
			long delay = System.currentTimeMillis() - this.getLastTxTime();
			if (delay >= 5000) {
				getVersionInfo();
			}
		}
	}


	/**
	 * Layer and output are index values placed in the address path.
	 */
	public void clearLayer(int layer, int output) 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/outputs/byindex/" + output + "/clearlayer/" + layer + "\"/>");
	}

	
	public void clearAllLayersOnOuput(int output) 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/outputs/byindex/" + output + "/clear\"/>");
		
	}


	public void clearAllOutputs() 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/outputs/clear\"/>");
		
	}

	public long getLastTxTime() {
		return this.lastTxTime;
	}


	
	// *** CLIP COMMANDS **/
	// createTakeItemFromScene and createTakeItemFromClip do not return the new take item's ID. It arrives later
	// through informAboutIDEvent and is passed on to the panelInterface.

	
	// ADD TO SCENEBOOK FROM A SCENE - NO NAME
	public void createTakeItemFromScene(Integer scene,int groupID) 
	{
		// mark that we are waiting for the ID of the new take item
		this.lastIDCreated = -1;
		// The group and name are kept until informAboutIDEvent receives the ID. An empty name
		// means the item is not renamed.
		this.groupToMoveNewTakeItemTo = groupID;
		this.nameToGiveNewTakeItem = "";
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/projects/byindex/0/scenes/byid/" + scene + "/addtosequencer\"/>");		
	}
	
	// ADD TO SCENEBOOK FROM A CLIP
	public void createTakeItemFromClip(String clipGUID,int groupID,String name) 
	{
		// Same pending state as for scenes, but with a caller-given name that is applied once the
		// ID arrives.
		this.groupToMoveNewTakeItemTo = groupID;
		this.lastIDCreated = -1;
		this.nameToGiveNewTakeItem = name;
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/clips/byguid/" + 
				XMLUtils.replaceSpecialCharacters(clipGUID) + "/addtosequencer\"/>");	
		
	}

	// Move a take ID item to a group.
	public void moveTakeToGroup(Integer takeid, Integer group) 
	{
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeid + "/addtogroup/" + group + "\"/>");
		// The move is followed by a full sequence refresh.
		this.getSequenceInfo();
	}

	
	// *** END CLIP COMMANDS **/
	
	
	// delete a sequence of the given id
	public void deleteTakeItem(Integer takeid) {
		sendMessageToXPN("<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/" + takeid + "/delete\"/>");		
	}
	
	public void informAboutIDEvent(int takeID) 
	{
		// Both create methods set -1, and the end of this method resets it to 0. ID events that
		// follow no create request therefore skip the rename, move and notification.
		if (this.lastIDCreated == -1) // only -1 after one of the createTakeItem methods was called
		{
			// Scene-created items have an empty name and are not renamed.
			if (this.nameToGiveNewTakeItem.length() > 0) {
				updateSequenceItem(takeID, "name", this.nameToGiveNewTakeItem);
			}
			
			// The group is reset to -1 after the move, so a later event cannot move another item.
			if (this.groupToMoveNewTakeItemTo != -1) {
				this.moveTakeToGroup(takeID, this.groupToMoveNewTakeItemTo);
				this.groupToMoveNewTakeItemTo = -1;
			}
			
			// Only the current panel interface is told the new ID.
			panelInterface.setLastIDCreated(takeID);
		}
		this.lastIDCreated=0;
	}
	
	// *** ROSSTALK **/
	
	public void sendRossTalk(String command) {
		sendMessageToXPN("<cmd method=\"put\" addr=\"/rpc/rosstalk\" id=\"1\"><msg>" + XMLUtils.replaceSpecialCharacters(command) + "</msg></cmd>");
	}
	
	public GenericConnection getGenericConnection()
	{
		return this.genericConn; 
	}

	
	/**
	 * Synchronized on the list and free of duplicates, so a single unregisterUse fully removes a
	 * wrapper.
	 */
	public void registerUse(CommandSenderWrapper commandSenderWrapper) {
		synchronized (usersOfThisCommandSender) 
		{
			if (!usersOfThisCommandSender.contains(commandSenderWrapper)) 
			{
				usersOfThisCommandSender.add(commandSenderWrapper);
			}
		}
	}

	/**
	 * Prints each registered wrapper between separator lines to standard output.
	 */
	private void displayUsers() 
	{
		System.out.println("\n\n-----------------------------");
		for (CommandSenderWrapper commandSenderWrapper : usersOfThisCommandSender) {
			System.out.println("Used by " + commandSenderWrapper);
		}
		System.out.println("-----------------------------\n\n");
	}

	public void unregisterUse(CommandSenderWrapper commandSenderWrapper) {
		synchronized (usersOfThisCommandSender) {
			if (usersOfThisCommandSender.contains(commandSenderWrapper)) {
				usersOfThisCommandSender.remove(commandSenderWrapper);
			}
		}
	}

	/**
	 * A panel interface is added to the list only once. A non-null one is registered with the
	 * parser and becomes current.
	 */
	public void setPanelInterface(PanelInterface pi) 
	{
		if (!this.connectedPanelInterfaces.contains(pi)) {
			this.connectedPanelInterfaces.add(pi);
		}
					
		if (pi != null) {
			this.xmlParser.addPanelInterface(pi);
			this.panelInterface = pi;
		}
		
	}

	/**
	 * A device is added to the list only once. A non-null one is registered with the parser and
	 * becomes current for replies and updates.
	 */
	public void setXpressionDevice(XPressionDevice xd) {
		if (!this.connectedDevices.contains(xd)) {
			this.connectedDevices.add(xd);
		}
		
		if (xd != null) {
			this.xmlParser.addXPressionDevice(xd);
			this.xpressionDevice = xd;
		}
		
	}
}
