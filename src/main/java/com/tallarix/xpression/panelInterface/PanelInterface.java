/*
 * Mirrors the state of one XPression device into that device's panel parameters, each addressed by
 * a dotted OID string and found through xpressionDevice.locateParam. Model objects are flattened
 * in one of two ways: into arrays of maps written to a single list param, or into per-take params
 * such as xprn.sequenceitem.take<id>.<field>, which are created on first sight and updated
 * afterwards. Thumbnail URLs and material params depend on shared state set elsewhere: the host
 * name resolved in the constructor, httpPort from setHTTPPort, and materialConstraint from
 * updateMaterials. updateSequence has to fill xprn.sequencerlist before updateSequenceItemState,
 * updateSequenceTake or updateCountDownItems can find a row by its take id.
 */
package com.tallarix.xpression.panelInterface;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.model.Clip;
import com.tallarix.xpression.model.ClipServerInfo;
import com.tallarix.xpression.model.OnePublishedField;
import com.tallarix.xpression.model.Output;
import com.tallarix.xpression.model.OutputLayer;
import com.tallarix.xpression.model.Project;
import com.tallarix.xpression.model.PublishedObject;
import com.tallarix.xpression.model.RPCVersion;
import com.tallarix.xpression.model.Scene;
import com.tallarix.xpression.model.SequenceGroup;
import com.tallarix.xpression.model.SequenceItem;
import com.tallarix.xpression.model.Vector2D;
import com.tallarix.xpression.model.Vector3D;
import com.tallarix.xpression.utils.IO;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps all the parameter information to set on a panel for a particular xpression.
 * 
 **/
public class PanelInterface {
	
	/**
	 * OID of the param that setDeviceName fills with whichever display name it finds first.
	 */
	private static final String XPRN_DEVICENAME = "xprn.devicename";
	
	private static Logger logger = LoggerFactory.getLogger(PanelInterface.class);
	
	private XPressionDevice xpressionDevice=null;
	/**
	 * Port placed in every thumbnail URL this class builds. It stays 0 until setHTTPPort runs, so
	 * lists pushed before that call carry port 0 in their thumbnail addresses.
	 */
	private Integer httpPort = 0;
	/**
	 * Constraint last built by updateMaterials. It is null until that method runs, and it is
	 * attached to each per-face material param that updatePublishedFields creates.
	 */
	private Constraint materialConstraint;
	
	/**
	 * State texts that make takeonline 0 in updateSequenceItemState, updateSequenceItem and
	 * updateSequence; every other state gives 1. Only the offline one also clears the take's
	 * countdown.
	 */
	private String OFFLINE_STATE_STRING = "";
	private String CUED_STATE_STRING = "cued";
	
	/**
	 * Host name resolved once, at construction. It is published as LocalIPAddress and is also the
	 * host part of every thumbnail URL.
	 */
	private String localAddress;
	/**
	 * Lets updateSequence call forceReload only for the first sequence list this instance
	 * receives.
	 */
	private boolean reloadCalledOnInitialSequenceReceived = false;
	
	public PanelInterface(XPressionDevice xd) {
		xpressionDevice = xd;
		localAddress = "localhost";
		// If the host name can't be resolved, localAddress keeps the "localhost" fallback set just
		// above; the exception is printed and otherwise swallowed.
		try {
			localAddress = (InetAddress.getLocalHost()).getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public void updateSequenceStates(ArrayList<Output> outputs) {
		// Collect the take IDs that are currently on a layer of any output
		// and hand them to the sequence manager so it can update the take states
		ArrayList<Integer> takeIDsOnline = new ArrayList<Integer>();
		for (Output out : outputs) {
			for (OutputLayer ol : out.getLayers()) {
				// contains is checked before adding, so a take shown on several layers or outputs
				// is listed once.
				if (takeIDsOnline.contains(ol.getTakeid()) == false)
				takeIDsOnline.add(ol.getTakeid());
			}
		}
		xpressionDevice.getSequenceManager().updateSequenceStates(takeIDsOnline);
	}

	/**
	 * Builds one map per output holding name, description and an "outputstate" array with one map
	 * per layer. The whole array is written to xprn.outputs in one call, with slots in list order.
	 */
	public void updateOutputs(ArrayList<Output> outputs) {
		Map[] theseOutputs = new Map[outputs.size()];
		int i = 0;
		for (Output out : outputs) {
			Map<String, Object> outputEntry = new HashMap<String, Object>();
			outputEntry.put("name", out.getName());
			outputEntry.put("description", out.getDescription());
			
			Map[] theseLayers = new Map[out.getLayers().size()];
			int j = 0;
			for (OutputLayer ol : out.getLayers()) {
				Map<String, Object> layerEntry = new HashMap<String, Object>();
				layerEntry.put("layer", ol.getLayer());
				layerEntry.put("scenename", ol.getSceneName());
				layerEntry.put("takeid", ol.getTakeid());
				//TODO how can we check if a layer is on right now?
				layerEntry.put("clear", 0);
				theseLayers[j] = layerEntry;
				j++;
			}
			outputEntry.put("outputstate", theseLayers);
			
			theseOutputs[i] = outputEntry;
			i++;			
		}			
		
		setParamValue("xprn.outputs", theseOutputs);

	}
	
	/**
	 * Maps severity to a colour code. 1 gives COLOR_YELLOW (2), 2 gives COLOR_RED (4), and any
	 * other value, 0 or 3 included, switches the light off (0).
	 */
	public void setStatusDot(int severity) {
		//		alarmstatus = system status light top left
		int val = COLOR_OFF;
		if (1 == severity) {
			// make light yellow
			val = COLOR_YELLOW;
		} else if (2 == severity) {
			// make light red
			val = COLOR_RED;
		}
		setParamValue("AlarmStatus", val);
	}
	
	private static final int COLOR_OFF = 0;
	private static final int COLOR_YELLOW = 2;
	private static final int COLOR_RED = 4;
	
	
	public void setIPAddress(ConnectionSettings connSettings) {
		// All persistant settings are saved as a string
		String ipAddress = connSettings.getPersistentSetting("address");
		// The address setting is optional; when it is absent IPAddress keeps its old value, but
		// LocalIPAddress is still written.
		if (null!=ipAddress) {
			setParamValue("IPAddress", ipAddress);
		}
		
		setParamValue("LocalIPAddress", localAddress);
		
	}
	
	/**
	 * For the particular sequence item corresponding to the take id, create/update the parameter "xprn.sequenceitem.take<X>.<subelement>", with value <value>
	 * @param subelement the last part of the parameter id
	 * @param takeid the take id 
	 * @param value the value to push to the parameter
	 * @param readonly 0=false, 1=true
	 */
	private void createSequenceParam(String subelement, int takeid, Object value, int readonly) {
		createSequenceParam(subelement, takeid, value, readonly, false);
	}
	
	/**
	 * Builds the OID xprn.sequenceitem.take<takeid>.<subelement> and looks it up. If the param is
	 * absent, it is created with value as its single element and readonly as given. If it already
	 * exists, only its value is written back. The thumbnail flag matters only for the thumbnail
	 * subelement.
	 */
	private void createSequenceParam(String subelement, int takeid, Object value, int readonly, boolean thumbnail) {
		String oid = "xprn.sequenceitem.take" + takeid + "." + subelement;
		Param<?> pfOID = xpressionDevice.locateParam(oid);
		// if it isn't already in the local store, then add it
		if (null == pfOID) {			
			// String values become a one-element ParamString. Integer values become a one-element
			// ParamInt whose constraint depends on the subelement.
			if (value instanceof String) {
				ObjectID poid = OIDUtils.getFrom(oid);
				String[] pval = new String[1];
				pval[0] = (String) value;
				xpressionDevice.putParam(new ParamString(xpressionDevice, poid.toString(), poid, readonly, 7, 3, pval, 0, 0, null));
			} else if (value instanceof Integer) {
				ObjectID poid = OIDUtils.getFrom(oid);
				Integer[] intval = new Integer[1];
				intval[0] = (Integer) value;
				
				// takeonline gets the two choices 1 "Take offline" and 0 "Take ONLINE",
				// framebuffer gets a range of 1 to 1000000, and every other integer field gets
				// ConstraintIntNull.
				if (subelement == "takeonline") {
					Constraint newcon = new ConstraintIntChoice(new NamedChoice[] { new NamedChoice(1, "Take offline"),new NamedChoice(0, "Take ONLINE")  } );
					ParamInt p = new ParamInt(xpressionDevice, poid.toString(), poid, readonly, 2, 13, intval, 0, (ConstraintNumber) newcon);
					xpressionDevice.putParam(p);
				} else if (subelement == "framebuffer") {
					// Frame counts, from 1 up to a very large number
					ConstraintIntRange range = new ConstraintIntRange(1, 1000000);
					ParamInt p = new ParamInt(xpressionDevice, poid.toString(), poid, readonly, 2, 13, intval, 0, range);
					xpressionDevice.putParam(p);
				} else {
					ConstraintIntNull cin = new ConstraintIntNull();
					ParamInt p = new ParamInt(xpressionDevice, poid.toString(), poid, readonly, 2, 5, intval, 0, cin);
					xpressionDevice.putParam(p);
				}
			} else {
				// Values of any other type, such as Float or Boolean, are only logged. No param is
				// created, so later calls for the same OID take this branch again.
				IO.Warning("COULD NOT CREATE A PARAMATER OF TYPE " + value.getClass());					
			}				
		} else {
			try {
				// An existing thumbnail param changes only when the caller passes thumbnail=true,
				// as updateThumnailAddress does. Every other field is written only when its first
				// element differs from value, so repeating a refresh with the same data sends no
				// reports.
				boolean needToUpdate = true;
				if (subelement.equals("thumbnail")) {
					if (thumbnail == false) {
						needToUpdate = false;
					}
				} else {
					// we don't need to update anything which isn't the thumbnail URL, if the values haven't changed
					if (pfOID.getValue()[0].equals(value)) {
						needToUpdate = false;
					}
				}
				if (needToUpdate == true) {
					pfOID.setValue(xpressionDevice, value, Param.UpdateType.Report);					
				}
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Counts the rows of the flattened sequencer list: one row per group plus one per item. For
	 * example, groups holding 3 items and 1 item give 1+3+1+1 = 6.
	 */
	private int getSequencerSize(ArrayList<SequenceGroup> sequencegroups) {
		int ret = 0;
		for (SequenceGroup sg : sequencegroups) {
			ret++; // the group itself
			ret = ret + sg.getItems().size(); //plus it's children
		}
		return ret;
	}
	
	/**
	 * Scans the rows of xprn.sequencerlist and sets the state of each row whose takeid matches.
	 * The scan returns at once when a row's takeid param is missing, leaving later rows unchecked.
	 * The per-take state and takeonline params are touched only if some row matched.
	 */
	public void updateSequenceItemState(int takeid, String state) {
		
		Param<?> sequenceInOneParam = xpressionDevice.locateParam("xprn.sequencerlist");
		
		boolean takeItemFound = false;
		for (int i=0;i<sequenceInOneParam.getElementCount();i++) {
			ParamInt thisParam = (ParamInt)xpressionDevice.locateParam("xprn.sequencerlist." + i + ".takeid");
			if (null == thisParam) {
				return;
			}
			Number thistake = thisParam.getValue(0);
			if (thistake.intValue() == takeid) {
				takeItemFound = true;
				setParamValue("xprn.sequencerlist." + i + ".state", state);
			}
		}
		
		if (takeItemFound == false) {
			return;
		}
		
		setParamValue("xprn.sequenceitem.take" + takeid + ".state", state);
		
		// Offline and cued both count as not on air and give takeonline 0; any other state gives
		// 1.
		if (state.equals(OFFLINE_STATE_STRING) || (state.equals(CUED_STATE_STRING))) {
			setParamValue("xprn.sequenceitem.take" + takeid + ".takeonline", 0);
		} else {
			setParamValue("xprn.sequenceitem.take" + takeid + ".takeonline", 1);
		}
		
		// Going offline clears the countdown in both the list row and the per-take param.
		if (state.equals(OFFLINE_STATE_STRING)) {
			updateCountDownItems(takeid, "");
		}
	}

	
	
	/**
	 * Rewrites one row of xprn.sequencerlist in place for a single take, keeping that row's
	 * existing sequenceid. If several rows hold the take id, the last one found wins; if none
	 * does, nothing changes.
	 */
	public void updateSequenceTake(ArrayList<SequenceGroup> sequencegroups, int takeID) {
		Param<?> sequenceInOneParam = xpressionDevice.locateParam("xprn.sequencerlist");
		int row = -1;
		int sequenceID = -1;
		String groupName = "";
		for (int i=0;i<sequenceInOneParam.getElementCount();i++) {
			ParamInt thisParam = (ParamInt)xpressionDevice.locateParam("xprn.sequencerlist." + i + ".takeid");
			if (null == thisParam) {
				return;
			}
			Number thistake = thisParam.getValue(0);
			if (thistake.intValue() == takeID) {
				ParamInt seqParam = (ParamInt)xpressionDevice.locateParam("xprn.sequencerlist." + i + ".sequenceid");
				sequenceID = seqParam.getValue(0).intValue();
				row = i;
			 }
		}
		
		if (-1 == row) {
			return;
		}
		
		// A group whose take id matches is rewritten and the whole search stops. A matching item
		// ends only the scan of its own group's items, so later groups are still checked.
		// groupName tracks the group being scanned, so an item row records its parent.
		for (SequenceGroup group : sequencegroups) {
			SequenceItem si;
			groupName = group.getName();
			// group
			if (group.getTakeid() == takeID) {
				updateGroupItem(group, row, sequenceID);
				break;
			}
			// its children
			for (Iterator iterator = group.getItems().iterator(); iterator.hasNext();) {
				si = (SequenceItem) iterator.next();
				if (si.getTakeid() == takeID) {
					updateSequenceItem(si, row, sequenceID, groupName);
					break;
				}
			}
		}		
	}

	/**
	 * Writes one field of a list row and skips the write when the row's first value already equals
	 * newvalue.
	 */
	private void updateIndividualItem(int row, String name, Object newvalue) {		
		setParamValue("xprn.sequencerlist." + row + "." + name, newvalue, true);
	}
	
	/**
	 * Rewrites every field of one item row together with its per-take mirror, in the same order
	 * and with the same values updateSequence uses for items. Keep the two in step when adding a
	 * field. The takeid, name, sequenceid, framebuffer, source, layer, takeonline and cue mirrors
	 * are created read-only (1).
	 */
	private void updateSequenceItem(SequenceItem si, int row, int sequenceID, String groupName) {

		updateIndividualItem(row, "takeid", si.getTakeid());
		createSequenceParam("takeid", si.getTakeid(), si.getTakeid(), 1);
		
		updateIndividualItem(row, "name", si.getName());
		createSequenceParam("name", si.getTakeid(), si.getName(), 1);
		
		updateIndividualItem(row, "sequenceid", sequenceID);
		createSequenceParam("sequenceid", si.getTakeid(), sequenceID, 1);
				
		updateIndividualItem(row, "state", si.getState());
		createSequenceParam("state", si.getTakeid(), si.getState(), 0);
		
		updateIndividualItem(row, "scenename", si.getSceneName());
		createSequenceParam("scenename", si.getTakeid(), si.getSceneName(), 0);
		
		updateIndividualItem(row, "sceneid", si.getSceneID());
		createSequenceParam("sceneid", si.getTakeid(), si.getSceneID(), 0);
		
		updateIndividualItem(row, "content", si.getContent());
		createSequenceParam("content", si.getTakeid(), si.getContent(), 0);
		
		updateIndividualItem(row, "duration", si.getDuration());
		createSequenceParam("duration", si.getTakeid(), si.getDuration(), 0);
		
		updateIndividualItem(row, "framebuffer", si.getFrameBuffer(xpressionDevice));
		createSequenceParam("framebuffer", si.getTakeid(), si.getFrameBuffer(xpressionDevice), 1);
		
		updateIndividualItem(row, "isclip", si.getIsClip());
		createSequenceParam("isclip", si.getTakeid(), si.getIsClip(), 0);
		
		updateIndividualItem(row, "source", xpressionDevice.getTesseraSourceManager().getSourceWithID(si.getTesseraSource()));
		createSequenceParam("source", si.getTakeid(), xpressionDevice.getTesseraSourceManager().getSourceWithID(si.getTesseraSource()), 1);
		
		updateIndividualItem(row, "layer", si.getLayer());
		createSequenceParam("layer", si.getTakeid(), si.getLayer(), 1);
		
		updateIndividualItem(row, "thumbnail", "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + si.getTakeid());
		createSequenceParam("thumbnail", si.getTakeid(), "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + si.getTakeid(), 0);
		
		updateIndividualItem(row, "transitionin", si.getTransitionIn());
		createSequenceParam("transitionin", si.getTakeid(), si.getTransitionIn(), 0);
		
		updateIndividualItem(row, "transitionout", si.getTransitionOut());
		createSequenceParam("transitionout", si.getTakeid(), si.getTransitionOut(), 0);
			
		updateIndividualItem(row, "countdown", si.getCountdown());
		createSequenceParam("countdown", si.getTakeid(), si.getCountdown(), 0);
		
		updateIndividualItem(row, "isgroup", 0);
		createSequenceParam("isgroup", si.getTakeid(), 0, 0);
		
		updateIndividualItem(row, "group", groupName);
		createSequenceParam("group", si.getTakeid(), groupName, 0);
		
		if ((si.getState().equals(OFFLINE_STATE_STRING)) || (si.getState().equals(CUED_STATE_STRING))) {
			updateIndividualItem(row, "takeonline", 0);
			createSequenceParam("takeonline", si.getTakeid(), 0, 1);
		} else {
			updateIndividualItem(row, "takeonline", 1);
			createSequenceParam("takeonline", si.getTakeid(), 1, 1);
		}
		
		updateIndividualItem(row, "cue", 0);
		createSequenceParam("cue", si.getTakeid(), 0, 1);
	}
	
	/**
	 * Group rows carry the group's name, take id and description, blanks or zeros for the
	 * item-only fields, isgroup 1 and takeonline 0. These match the group entries built in
	 * updateSequence.
	 */
	private void updateGroupItem(SequenceGroup group, int row, int sequenceID) {

		updateIndividualItem(row, "name", group.getName());
		createSequenceParam("name", group.getTakeid(), group.getName(), 1);
		
		updateIndividualItem(row, "takeid", group.getTakeid());
		createSequenceParam("takeid", group.getTakeid(), group.getTakeid(), 1);
		
		updateIndividualItem(row, "sequenceid", sequenceID);
		createSequenceParam("sequenceid", group.getTakeid(), sequenceID, 1);
		
		updateIndividualItem(row, "description", group.getDescription());
		createSequenceParam("description", group.getTakeid(), group.getDescription(), 0);
		
		updateIndividualItem(row, "state", "");
		createSequenceParam("state", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "scenename", "");
		createSequenceParam("scenename", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "sceneid", 0);
		createSequenceParam("sceneid", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "content", "");
		createSequenceParam("content", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "duration", "");
		createSequenceParam("duration", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "framebuffer", 0);
		createSequenceParam("framebuffer", group.getTakeid(), 0, 0);
		
		updateIndividualItem(row, "isclip", 0);
		createSequenceParam("isclip", group.getTakeid(), 0, 0);
		
		updateIndividualItem(row, "source", "");
		createSequenceParam("source", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "layer", 0);
		createSequenceParam("layer", group.getTakeid(), 0, 0);
		
		updateIndividualItem(row, "thumbnail", "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + group.getTakeid());
		createSequenceParam("thumbnail", group.getTakeid(), "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + group.getTakeid(), 0);
		
		updateIndividualItem(row, "transitionin", "");
		createSequenceParam("transitionin", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "transitionout", "");
		createSequenceParam("transitionout", group.getTakeid(), "", 0);
			
		updateIndividualItem(row, "countdown", "");
		createSequenceParam("countdown", group.getTakeid(), "", 0);
		
		updateIndividualItem(row, "isgroup", 1);
		createSequenceParam("isgroup", group.getTakeid(), 1, 0);
		
		updateIndividualItem(row, "group", group.getName());
		createSequenceParam("group", group.getTakeid(), group.getName(), 0);

		updateIndividualItem(row, "takeonline", 0);
		createSequenceParam("takeonline", group.getTakeid(), 0, 0);
	}
	
	/**
	 * Rebuilds the whole flattened list: each group row is followed by its items' rows. It fills
	 * the map array for xprn.sequencerlist and, in the same pass, creates or updates every
	 * per-take mirror param. Group choices for adding takes are refreshed as well.
	 */
	public void updateSequence(ArrayList<SequenceGroup> sequencegroups) {
		// take the XPression sequencer list (array of sequences) and add this to the FE

		Map[] theseSequenceGroups = new Map[getSequencerSize(sequencegroups)];

		// sequenceid counts rows across groups and items in one run. Groups A (items a1, a2) and B
		// (item b1) give A=0, a1=1, a2=2, B=3, b1=4, the same as each row's index i.
		int sequenceid = 0;
		int i = 0;

		// One choice per group, whose value is the group's row index in the flattened list. first
		// keeps the row of the first group, which is 0 when any group exists and -1 otherwise. It
		// becomes the selected value of xprn.addtakeitem.group.
		NamedChoice[] groupConstraint = new NamedChoice[sequencegroups.size()];
		int groupnum = 0;
		
		int first = -1;
		
		for (SequenceGroup group : sequencegroups) {
			Map<String, Object> sequenceGroup = new HashMap<String, Object>();
			groupConstraint[groupnum] = new NamedChoice(i, group.getName());
			
			if (first == -1) {
				first = i;
			}
			
			groupnum++;
			
			sequenceGroup.put("name", group.getName());
			createSequenceParam("name", group.getTakeid(), group.getName(), 1);
			
			sequenceGroup.put("takeid", group.getTakeid());
			createSequenceParam("takeid", group.getTakeid(), group.getTakeid(), 1);
			
			sequenceGroup.put("sequenceid", sequenceid);
			createSequenceParam("sequenceid", group.getTakeid(), sequenceid, 1);
			sequenceid++;
			
			sequenceGroup.put("description", group.getDescription());
			createSequenceParam("description", group.getTakeid(), group.getDescription(), 0);
			
			sequenceGroup.put("state", "");
			createSequenceParam("state", group.getTakeid(), "", 0);
			
			sequenceGroup.put("scenename", "");
			createSequenceParam("scenename", group.getTakeid(), "", 0);
			
			sequenceGroup.put("sceneid", 0);
			createSequenceParam("sceneid", group.getTakeid(), "", 0);
			
			sequenceGroup.put("content", "");
			createSequenceParam("content", group.getTakeid(), "", 0);
			
			sequenceGroup.put("duration", "");
			createSequenceParam("duration", group.getTakeid(), "", 0);
			
			sequenceGroup.put("framebuffer", 0);
			createSequenceParam("framebuffer", group.getTakeid(), 0, 0);
			
			sequenceGroup.put("isclip", 0);
			createSequenceParam("isclip", group.getTakeid(), 0, 0);
			
			sequenceGroup.put("source", "");
			createSequenceParam("source", group.getTakeid(), "", 0);
			
			sequenceGroup.put("layer", 0);
			createSequenceParam("layer", group.getTakeid(), 0, 0);
			
			sequenceGroup.put("thumbnail", "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + group.getTakeid());
			createSequenceParam("thumbnail", group.getTakeid(), "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + group.getTakeid(), 0);
			
			sequenceGroup.put("transitionin", "");
			createSequenceParam("transitionin", group.getTakeid(), "", 0);
			
			sequenceGroup.put("transitionout", "");
			createSequenceParam("transitionout", group.getTakeid(), "", 0);
				
			sequenceGroup.put("countdown", "");
			createSequenceParam("countdown", group.getTakeid(), "", 0);
			
			sequenceGroup.put("isgroup", 1);
			createSequenceParam("isgroup", group.getTakeid(), 1, 0);
			
			sequenceGroup.put("group", group.getName());
			createSequenceParam("group", group.getTakeid(), group.getName(), 0);

			sequenceGroup.put("takeonline", 0);
			createSequenceParam("takeonline", group.getTakeid(), 0, 0);
			
			theseSequenceGroups[i] = sequenceGroup;
			i++;

			for (SequenceItem si : group.getItems()) {
				Map<String, Object> itemEntry = new HashMap<String, Object>();
				
				itemEntry.put("takeid", si.getTakeid());
				createSequenceParam("takeid", si.getTakeid(), si.getTakeid(), 1);
				
				itemEntry.put("name", si.getName());
				createSequenceParam("name", si.getTakeid(), si.getName(), 1);
				
				itemEntry.put("sequenceid", sequenceid);
				createSequenceParam("sequenceid", si.getTakeid(), sequenceid, 1);
				sequenceid++;
				
				itemEntry.put("state", si.getState());
				createSequenceParam("state", si.getTakeid(), si.getState(), 0);
				
				itemEntry.put("scenename", si.getSceneName());
				createSequenceParam("scenename", si.getTakeid(), si.getSceneName(), 0);
				
				itemEntry.put("sceneid", si.getSceneID());
				createSequenceParam("sceneid", si.getTakeid(), si.getSceneID(), 0);
				
				itemEntry.put("content", si.getContent());
				createSequenceParam("content", si.getTakeid(), si.getContent(), 0);
				
				itemEntry.put("duration", si.getDuration());
				createSequenceParam("duration", si.getTakeid(), si.getDuration(), 0);
				
				itemEntry.put("framebuffer", si.getFrameBuffer(xpressionDevice));
				createSequenceParam("framebuffer", si.getTakeid(), si.getFrameBuffer(xpressionDevice), 1);
				
				itemEntry.put("isclip", si.getIsClip());
				createSequenceParam("isclip", si.getTakeid(), si.getIsClip(), 0);
				
				itemEntry.put("source", xpressionDevice.getTesseraSourceManager().getSourceWithID(si.getTesseraSource()));
				createSequenceParam("source", si.getTakeid(), xpressionDevice.getTesseraSourceManager().getSourceWithID(si.getTesseraSource()), 1);
				
				itemEntry.put("layer", si.getLayer());
				createSequenceParam("layer", si.getTakeid(), si.getLayer(), 1);
				
				itemEntry.put("thumbnail", "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + si.getTakeid());
				createSequenceParam("thumbnail", si.getTakeid(), "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + si.getTakeid(), 0);
				
				itemEntry.put("transitionin", si.getTransitionIn());
				createSequenceParam("transitionin", si.getTakeid(), si.getTransitionIn(), 0);
				
				itemEntry.put("transitionout", si.getTransitionOut());
				createSequenceParam("transitionout", si.getTakeid(), si.getTransitionOut(), 0);
					
				itemEntry.put("countdown", si.getCountdown());
				createSequenceParam("countdown", si.getTakeid(), si.getCountdown(), 0);
				
				itemEntry.put("isgroup", 0);
				createSequenceParam("isgroup", si.getTakeid(), 0, 0);
				
				itemEntry.put("group", group.getName());
				createSequenceParam("group", si.getTakeid(), group.getName(), 0);
				
				if ((si.getState().equals(OFFLINE_STATE_STRING)) || (si.getState().equals(CUED_STATE_STRING))) {
					itemEntry.put("takeonline", 0);
					createSequenceParam("takeonline", si.getTakeid(), 0, 1);
				} else {
					itemEntry.put("takeonline", 1);
					createSequenceParam("takeonline", si.getTakeid(), 1, 1);
				}
				
				itemEntry.put("cue", 0);
				createSequenceParam("cue", si.getTakeid(), 0, 1);
				
				theseSequenceGroups[i] = itemEntry;
				i++;
				
			}
		}

		try {
			// The new group choices are installed on the param before first is written into it. If
			// the param is absent, only a warning is logged and the list is still written.
			ParamInt groupParam = (ParamInt)xpressionDevice.locateParam("xprn.addtakeitem.group");
			if (null != groupParam) {
				Constraint newstringcon = new ConstraintIntChoice(groupConstraint);
				groupParam.replaceConstraint(groupParam.getConstraint(), newstringcon);
				groupParam.setValue(xpressionDevice, first, Param.UpdateType.Report);	
			} else {
				logger.warn("Device [{}]. Group Param is NULL for oid: xprn.addtakeitem.group", xpressionDevice.getBaseURL());
			}
			
			setParamValue("xprn.sequencerlist", theseSequenceGroups);
		} catch (ParameterEncodingException e1) {
			e1.printStackTrace();
		}
		
		// The first list received after construction triggers one forceReload; later lists don't.
		if (reloadCalledOnInitialSequenceReceived == false) {
			reloadCalledOnInitialSequenceReceived = true;
			xpressionDevice.forceReload();
		}

	}

	/**
	 * For one take, walks the published objects the sequence manager returns. It creates or
	 * updates a param per field under xprn.publishedfields.take<id>.<object>.<field>, then an
	 * itemlist per object. Last come the take-wide objectlist, numitems and numobjects. On a
	 * retrigger, existing params are overwritten with the new values without comparing them first.
	 */
	public void updatePublishedFields(int takeID) {
		ArrayList<String> objectNames = new ArrayList<String>();
				
		// what published fields do we need to add for this (initial) sequence?				
		Map<Integer, PublishedObject> pfMap = xpressionDevice.getSequenceManager().getPublishedObjectsForSequence(takeID);
		Integer numItems = 0;
		for (Integer i : pfMap.keySet()) {
			PublishedObject po = pfMap.get(i);	
			
			objectNames.add(po.getNameNoSpace());
			
			ArrayList<String> objectItems = new ArrayList<String>();
			for (OnePublishedField opf : po.getItems()) {
				String type = opf.getTypeNoSpace();
				// The type name forms the last OID segment. It is lower-cased for every object
				// except one named DL_Key, which keeps its case.
				if (!"DL_Key".equals(po.getName()))
					type = type.toLowerCase();
				
				// String fields become read-only ParamStrings and Integer fields read-only
				// ParamInts without a constraint. Each adds its type name to the object's item
				// list.
				if (opf.getValue() instanceof java.lang.String) {
					Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type);
					if (null == pfOID) {
						ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type);
						String[] pval = new String[1];
						pval[0] = (String) opf.getValue();
						xpressionDevice.putParam(new ParamString(xpressionDevice, poid.toString(), poid, 1, 7, 14, pval, 0, 0, null));
						
					} else {
						// if it isn't the first time and we are retriggering - then we need to set what is in the param
						try {
							pfOID.setValue(xpressionDevice, opf.getValue(), Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}
					objectItems.add(type);
					numItems++;
				}
				
				if (opf.getValue() instanceof java.lang.Integer) {
					Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type);
					if (null == pfOID) {
						ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type);
						Integer[] pval = new Integer[1];
						pval[0] = (Integer) opf.getValue();
						ParamInt intParam = new ParamInt(xpressionDevice, poid.toString(), poid, 1, 2, 0, pval, 3, null);
						xpressionDevice.putParam(intParam);
					} else {
						// if it isn't the first time and we are retriggering - then we need to set what is in the param
						try {
							pfOID.setValue(xpressionDevice, opf.getValue(), Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}
					objectItems.add(type);
					numItems++;
				}
				// Material maps expand to one string param per face, named type_face. For example,
				// a field of type material with faces front and back gives material_front and
				// material_back. Each of these params carries materialConstraint as it stood at
				// creation.
				if (opf.getValue() instanceof HashMap) {
					// MATERIAL
					// material is a hashmap of face -> material name mappings
					HashMap<String, String> hm = (HashMap<String, String>) opf.getValue();
					for (Object faceName : hm.keySet()) {
						Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_" +faceName.toString());
						if (null == pfOID) {
							ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_" +faceName.toString());
							String[] pval = new String[1];
							pval[0] = hm.get(faceName);							
							xpressionDevice.putParam(new ParamString(xpressionDevice, poid.toString(), poid, 1, 7, 11, pval, 0, 0, (ConstraintString)materialConstraint));
							
						} else {
							// if it isn't the first time and we are retriggering - then we need to set what is in the param
							try {
								pfOID.setValue(xpressionDevice, hm.get(faceName), Param.UpdateType.Report);
							} catch (ParameterEncodingException e) {
								e.printStackTrace();
							}
						}
						objectItems.add(type + "_" + faceName.toString());
						numItems++;
					}					
				}
				
				// The _x param's presence stands for all three, since they are always created
				// together. All three share one ConstraintFloatNull showing 3 decimals.
				if (opf.getValue() instanceof Vector3D) {
					Vector3D v = (Vector3D) opf.getValue();
					
					Param<?> xpfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_x");
					Param<?> ypfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_y");
					Param<?> zpfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_z");
					if (null == xpfOID) {
						// no xpfOID means that we need to create the param
						ObjectID xpoid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_x");
						Float[] xpval = new Float[1];
						xpval[0] = v.getX();
						ConstraintFloatNull cfn = new ConstraintFloatNull();
						cfn.setDisplayPrecision(3);
						ParamFloat xparam = new ParamFloat(xpressionDevice, xpoid.toString(), xpoid, 1, 6, 0, xpval, 3, cfn);
						xpressionDevice.putParam(xparam);
						
						ObjectID ypoid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_y");
						Float[] ypval = new Float[1];
						ypval[0] = v.getY();
						ParamFloat yparam = new ParamFloat(xpressionDevice, ypoid.toString(), ypoid, 1, 6, 0, ypval, 3, cfn);
						xpressionDevice.putParam(yparam);
						
						ObjectID zpoid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_z");
						Float[] zpval = new Float[1];
						zpval[0] = v.getZ();
						ParamFloat zparam = new ParamFloat(xpressionDevice, zpoid.toString(), zpoid, 1, 6, 0, zpval, 3, cfn);
						xpressionDevice.putParam(zparam);
					} else {
						try {
							xpfOID.setValue(xpressionDevice, v.getX(), Param.UpdateType.Report);
							ypfOID.setValue(xpressionDevice, v.getY(), Param.UpdateType.Report);
							zpfOID.setValue(xpressionDevice, v.getZ(), Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}
					objectItems.add(type + "_x");
					objectItems.add(type + "_y");
					objectItems.add(type + "_z");
					// numItems counts the list entries, not the fields. One string field plus one
					// Vector3D field gives 1 + 3 = 4.
					numItems = numItems + 3;
				}
				
				// Handled like Vector3D, but with two floats and a display precision of 1.
				if (opf.getValue() instanceof Vector2D) {
					Vector2D v = (Vector2D) opf.getValue();
					
					Param<?> xpfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_x");
					Param<?> ypfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_y");
					if (null == xpfOID) {
						ConstraintFloatNull cfn = new ConstraintFloatNull();
						cfn.setDisplayPrecision(1);
						ObjectID xpoid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_x");
						Float[] xpval = new Float[1];
						xpval[0] = v.getX();
						xpressionDevice.putParam(new ParamFloat(xpressionDevice, xpoid.toString(), xpoid, 1, 6, 0, xpval, 1, cfn));
						
						ObjectID ypoid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + "." + type + "_y");
						Float[] ypval = new Float[1];
						ypval[0] = v.getY();
						xpressionDevice.putParam(new ParamFloat(xpressionDevice, ypoid.toString(), ypoid, 1, 6, 0, ypval, 1, cfn));
					} else {
						try {
							
							xpfOID.setValue(xpressionDevice, v.getX(), Param.UpdateType.Report);
							ypfOID.setValue(xpressionDevice, v.getY(), Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}
					objectItems.add(type + "_x");
					objectItems.add(type + "_y");
					numItems = numItems + 2;
				}
			}
			// The object's itemlist holds the generated field names in the order they were added,
			// such as text, position_x, position_y, position_z.
			Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + ".itemlist");			
			String[] pval = new String[objectItems.size()];
			for (int k = 0; k < objectItems.size(); k++) {
				pval[k] = objectItems.get(k);
			}
			
			if (null == pfOID) {
				ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + "." + po.getNameNoSpace() + ".itemlist");
				xpressionDevice.putParam(new ParamString(xpressionDevice, poid.toString(), poid, 1, 17, 3, pval, 0, 0, null));
				
			} else {
				try {
					pfOID.setValue(xpressionDevice, pval, Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// send in pfObjectList
		Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + ".objectlist");
		// objectlist, numitems and numobjects are created together, so only objectlist's presence
		// is tested. numitems is the total across all objects; numobjects is the object count.
		Param<?> numItemsOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + ".numitems");
		Param<?> numObjectsOID = xpressionDevice.locateParam("xprn.publishedfields.take" + takeID + ".numobjects");
		String[] pval = new String[objectNames.size()];
		for (int k = 0; k < objectNames.size(); k++) {
			
			pval[k] = objectNames.get(k);
		}
					
		if (null == pfOID) {
			ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + ".objectlist");
			xpressionDevice.putParam(new ParamString(xpressionDevice, poid.toString(), poid, 1, 17, 3, pval, 0, 0, null));
			poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + ".numitems");
			Integer[] intval = new Integer[1];
			intval[0] = numItems;
			ParamInt p = new ParamInt(xpressionDevice, poid.toString(), poid, 1, 2, 6, intval, 0);
			xpressionDevice.putParam(p);
			
			poid = OIDUtils.getFrom("xprn.publishedfields.take" + takeID + ".numobjects");
			intval = new Integer[1];
			intval[0] = objectNames.size();
			xpressionDevice.putParam(new ParamInt(xpressionDevice, poid.toString(), poid, 1, 2, 6, intval, 0));
						
		} else {
			try {
				pfOID.setValue(xpressionDevice, pval, Param.UpdateType.Report);
				numItemsOID.setValue(xpressionDevice, numItems, Param.UpdateType.Report);
				numObjectsOID.setValue(xpressionDevice, objectNames.size(), Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Publishes the five RPC version fields, each in its own param.
	 */
	public void updateRPCVersion(RPCVersion rpcversion) {
		setParamValue("xprn.rpcversion.name", rpcversion.getRpc_name());
		setParamValue("xprn.rpcversion.majorversion", rpcversion.getRpc_major_ver());
		setParamValue("xprn.rpcversion.minorversion", rpcversion.getRpc_minor_ver());
		setParamValue("xprn.rpcversion.release", rpcversion.getRpc_release());
		setParamValue("xprn.rpcversion.build", rpcversion.getRpc_build());
	}

	/**
	 * One map per project with its name, path, version and authorship fields, in the map's key
	 * iteration order, written to xprn.project as one array.
	 */
	public void updateProject(Map<Integer, Project> projects) {
		Map[] theseProjects = new Map[projects.size()];
		int i = 0;
		for (Integer key : projects.keySet()) {
			Project project = projects.get(key);
			
			Map<String, Object> projectEntry = new HashMap<String, Object>();
			projectEntry.put("name", project.getName());
			projectEntry.put("path", project.getPath());
			projectEntry.put("description", project.getDescription());
			projectEntry.put("majorversion", project.getMajorVer());
			projectEntry.put("minorversion", project.getMinorVer());
			projectEntry.put("revision", project.getRevision());
			projectEntry.put("author", project.getAuthor());
			projectEntry.put("company", project.getCompany());			
			projectEntry.put("client", project.getClient());		
			projectEntry.put("department", project.getDepartment());	
		
			theseProjects[i] = projectEntry;
			i++;
		}
		setParamValue("xprn.project", theseProjects);
		
		
	}

	/**
	 * Stores the port for later thumbnail URLs and publishes it. URLs already sent keep the
	 * earlier port until the lists are rebuilt.
	 */
	public void setHTTPPort(Integer listenPort) {
		httpPort = listenPort;
		setParamValue("HTTPPort", httpPort);
	}
	
	/**
	 * The take id is not used; the whole list is rebuilt from the sequence manager's current
	 * sequence, so the deleted take's row simply disappears.
	 */
	public void deleteSequenceWithTakeID(int takeid) {
		// refresh the sequence list
		updateSequence(xpressionDevice.getSequenceManager().getSequence());
	}

	/**
	 * Index 0 of the choices is always "Default Scene Material", followed by the names in key
	 * iteration order. For example, two materials give three choices.
	 */
	public void updateMaterials(Map<Integer, String> materialNames) {
		int j = 1;
		String[] stringchoice = new String[materialNames.size() + 1];
		stringchoice[0] = "Default Scene Material";
		for (Integer key : materialNames.keySet()) {
			stringchoice[j] = materialNames.get(key);
			j++;
		}

		// The new constraint replaces materialConstraint for params created later, and the device
		// also gets its external object.
		ConstraintStringChoice newstringcon = xpressionDevice.buildMaterialsConstraint(stringchoice);
		
		materialConstraint = newstringcon;
		xpressionDevice.setMaterialsExternalObject(newstringcon.getExternalObject());
				
		ArrayList<Param<?>> materialOIDs = xpressionDevice.getMaterialPublishedFields();
		
		// replace the existing constraints with the new newstringcon
		for (int i = 0; i < materialOIDs.size(); i++) {
			Param<?> p = materialOIDs.get(i);
			p.replaceConstraint(p.getConstraint(), newstringcon);			
		}	
	}
	
	/**
	 * Passes thumbnail=true because createSequenceParam otherwise never rewrites an existing
	 * thumbnail param, for example after the port changed.
	 */
	public void updateThumnailAddress(int takeID) {
		createSequenceParam("thumbnail", takeID, "http://" + localAddress + ":" + httpPort + "/getThumbnailFor?id=" + takeID, 0, true);
	}
	
	/**
	 * A licensed device gets 1 and an empty message. An unlicensed one gets 0 and the failure
	 * text.
	 */
	public void updateLicense(boolean licensed, String licenseFailMessage) {		
		if (licensed) {
			// then we set the licensed to true and clear the message
			setParamValue("xprn.licensed", 1);
			setParamValue("xprn.licensemessage", "");
		} else {
			setParamValue("xprn.licensed", 0);
			setParamValue("xprn.licensemessage", licenseFailMessage);
		}
	}

	/**
	 * One map per scene, in key iteration order, written to xprn.scene. The refresh-scenes flag is
	 * then reset to 0 to mark the refresh as finished.
	 */
	public void updateScenesParam(Map<Integer, Scene> scenes) {
		Map[] theseScenes = new Map[scenes.size()];
		int i = 0;
		for (Integer key : scenes.keySet()) {
			Scene scene = scenes.get(key);
			
			Map<String, Object> sceneEntry = new HashMap<String, Object>();
			sceneEntry.put("name", scene.getName());
			sceneEntry.put("uid", scene.getUid());
			sceneEntry.put("sceneid", scene.getSceneid());
			sceneEntry.put("width", scene.getWidth());
			sceneEntry.put("height", scene.getHeight());
					
			theseScenes[i] = sceneEntry;
			i++;
		}

		setParamValue("xprn.scene", theseScenes);
		setRefreshScenesDone();
	}

	/**
	 * Each choice's value is the map key, labelled with the name and the key in brackets. For
	 * example, key 3 named News gives "News  (3)" with value 3. The first key in iteration order
	 * becomes the selected value, or -1 for an empty map.
	 */
	public void updateGroups(Map<Integer, String> groupNames) {
		int j = 0;
		NamedChoice[] stringchoice = new NamedChoice[groupNames.size()];
		Integer first = -1;
		for (Integer key : groupNames.keySet()) {
			String name = groupNames.get(key);
			stringchoice[j] = new NamedChoice(key, name + "  (" + key + ")");
			
			if (first == -1) {
				first = key;
			}	
			j++;
		}

		Constraint newstringcon = new ConstraintIntChoice(stringchoice);
		
		ParamInt groupParam = (ParamInt)xpressionDevice.locateParam("xprn.addtakeitem.group");		
		if (null != groupParam) {
			groupParam.replaceConstraint(groupParam.getConstraint(), newstringcon);
			try {
				groupParam.setValue(xpressionDevice, first, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}							
		} else {
			System.out.println("COULD NOT FIND GROUP PARAM");
		}
		setRefreshGroupsDone();
	}

	public void updateTesseraSourceList() {
		// send the list of sources into the xprn.tesserasource param
		String[] sources = xpressionDevice.getTesseraSourceManager().getSources();
		// When the source manager has no list, the param keeps its previous contents.
		if (null == sources)
			return;
		setParamValue("xprn.tesserasource", sources);
	}

	/**
	 * Choice values are scene IDs looked up by name through the scene manager, not the map keys.
	 * The labels put the name and that ID together, like "Intro  (7)". The same labels go to
	 * xprn.scenelist, and the first scene's ID becomes the selected value of
	 * xprn.addtakeitem.scene.
	 */
	public void updateScenes(Map<Integer, String> sortedSceneNames) {
		int j = 0;
		NamedChoice[] stringchoice = new NamedChoice[sortedSceneNames.size()];
		String[] scenes = new String[sortedSceneNames.size()];
		Integer firstID = -1;
		for (Integer key : sortedSceneNames.keySet()) {
			String name = sortedSceneNames.get(key);
			stringchoice[j] = new NamedChoice(xpressionDevice.getSceneManager().getSceneIDFor(name), name + "  (" + xpressionDevice.getSceneManager().getSceneIDFor(name) + ")");

			if (firstID == -1) {
				firstID = xpressionDevice.getSceneManager().getSceneIDFor(name);
			}

			scenes[j] = name + "  (" + xpressionDevice.getSceneManager().getSceneIDFor(name) + ")";
			
			j++;
		}

		Constraint newstringcon = new ConstraintIntChoice(stringchoice);

		ParamInt sceneParam = (ParamInt)xpressionDevice.locateParam("xprn.addtakeitem.scene");		
		if (null != sceneParam) {
			sceneParam.replaceConstraint(sceneParam.getConstraint(), newstringcon);
			try {
				sceneParam.setValue(xpressionDevice, firstID, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("COULD NOT FIND SCENE PARAM");
		}
		
		setParamValue("xprn.scenelist", scenes);
	}
	
	public void setLastIDCreated(int takeID) {
		setParamValue("xprn.lastidcreated", takeID);
	}
	
	/**
	 * Copies the source param's whole value into the target with a SetResponse update. It returns
	 * false, without writing, when either param is missing, which lets setDeviceName fall through
	 * to its next source.
	 */
	private boolean setXprnDeviceName(Param<?> targetParam, Param<?> srcParam) throws  ParameterEncodingException {

		if (targetParam != null && srcParam != null) {
			targetParam.setValue(xpressionDevice, srcParam.getValue(), Param.UpdateType.SetResponse);
			return true;
		}

		return false;
	}
	
	/**
	 * Tries the name sources in a fixed order and stops at the first one that applies: the
	 * alternate name param, then the product name param, then the connection's node-name setting
	 * when it is set and not empty.
	 */
	public void setDeviceName() {

		final String ALTERNATE_NODE_NAME = "0xFF01";
		final String PRODUCT_NAME_OID_VALUE = "0x0105";

		try {

			if (xpressionDevice == null) {
				logger.error("XPression device is null");
				return;
			}

			Param<?> alternateNameParam;
			Param<?> paramToChange;
			Param<?> productNameParam;

			String deviceName;

			// Prefer the alternate name
			alternateNameParam = xpressionDevice.locateParam(ALTERNATE_NODE_NAME);
			paramToChange = xpressionDevice.locateParam(XPRN_DEVICENAME);
			if (setXprnDeviceName(paramToChange, alternateNameParam)) {
				return;
			}

			// Use product name for display purposes
			productNameParam = xpressionDevice.locateParam(PRODUCT_NAME_OID_VALUE);
			if (setXprnDeviceName(paramToChange, productNameParam)) {
				return;
			}

			// Otherwise try node-name settings
			if (xpressionDevice.getConnectionSettings() != null && paramToChange != null) {
				deviceName = xpressionDevice.getConnectionSettings().getSetting("node-name");

				if (deviceName != null && !deviceName.isEmpty()) {
					paramToChange.setValue(xpressionDevice, deviceName, Param.UpdateType.SetResponse);
					return;
				}
			}
		} catch (ParameterEncodingException e) {
			logger.error("Failed to get / set device name parameter(s) [" + ALTERNATE_NODE_NAME + " and " + PRODUCT_NAME_OID_VALUE + "]. Error ["
					+ e.getMessage() + "]");
		}
		// Reached only when no source was applied, either because none was available or because an
		// encoding error was logged above.
		logger.error("Failed to set XPression device name.");
	}

	/**
	 * Sets the countdown text on every list row holding the take. The per-take countdown param is
	 * written only if some row matched. The scan returns early if a row's takeid param is missing,
	 * as in updateSequenceItemState.
	 */
	public void updateCountDownItems(int takeid, String countdownValue) {

		Param<?> sequenceInOneParam = xpressionDevice.locateParam("xprn.sequencerlist");

		boolean found = false;
		for (int i = 0; i < sequenceInOneParam.getElementCount(); i++) {
			ParamInt thisParam = (ParamInt) xpressionDevice.locateParam("xprn.sequencerlist." + i + ".takeid");
			if (null == thisParam) {
				return;
			}
			Number thistake = thisParam.getValue(0);
			if (thistake.intValue() == takeid) {
				found = true;
				setParamValue("xprn.sequencerlist." + i + ".countdown", countdownValue);
			}

		}

		if (found == true) {
			setParamValue("xprn.sequenceitem.take" + takeid + ".countdown", countdownValue);
		}
	}
	
	public void setTesseraMode(String textContent) {
		setParamValue("xprn.tesseramode", textContent);
	}
	
	public void updatePercentImagesDone(int percentDone) {
		setParamValue("percentimagesgenerated", percentDone);
	}
	
	/**
	 * Publishes host, port and SSL support as three separate params.
	 */
	public void updateClipServerInfo(ClipServerInfo clipServerInfo) {
		setParamValue("xprn.clipserverinfo.host", clipServerInfo.getHostname());
		setParamValue("xprn.clipserverinfo.port", clipServerInfo.getPort());
		setParamValue("xprn.clipserverinfo.supportsssl", clipServerInfo.getSupportsSSL());		
	}
	
	/**
	 * One map per clip with its name and guid, in the order of the map's values, written to
	 * xprn.clips as one array.
	 */
	public void updateClipsParam(Map<Integer, Clip> clips) {	
		Param<?> clipsParam = xpressionDevice.locateParam("xprn.clips");
		
		Map[] theseClips = new Map[clips.size()];
		int i = 0;
		for (Clip clip : clips.values()) {			
			Map<String, Object> clipEntry = new HashMap<String, Object>();
			clipEntry.put("name", clip.getName());
			clipEntry.put("guid", clip.getGuid());			
					
			theseClips[i] = clipEntry;
			i++;
		}

		try {
			clipsParam.setValue(xpressionDevice, theseClips, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}				
	}

	/**
	 * Because the map is a TreeMap keyed by name, the choices and xprn.cliplist both follow name
	 * order. Each choice maps a guid to its name. The guid of the alphabetically first name
	 * becomes the selected value of xprn.addtakeitem.clip.
	 */
	public void updateClipConstraintList(TreeMap<String, String> sortedClipNames) {
		int j = 0;
		NamedChoice[] stringchoice = new NamedChoice[sortedClipNames.size()];
		String[] clips = new String[sortedClipNames.size()];
			
		String firstIDWhichIsUsedToResetValueAfterChangingConstraints = "";
		for (String name : sortedClipNames.keySet()) {
			String guid = sortedClipNames.get(name);			
			stringchoice[j] = new NamedChoice(guid, name);
							
			if (firstIDWhichIsUsedToResetValueAfterChangingConstraints == "") {
				firstIDWhichIsUsedToResetValueAfterChangingConstraints = guid;
			}

			clips[j] = name;			
			j++;
		}
			
		// The second argument is passed as false to ConstraintStringStringChoice.
		Constraint newstringcon = new ConstraintStringStringChoice(stringchoice, false);
	
		ParamString clipParam = (ParamString)xpressionDevice.locateParam("xprn.addtakeitem.clip");		
		if (null != clipParam) {
			clipParam.replaceConstraint(clipParam.getConstraint(), newstringcon);
			try {
				clipParam.setValue(xpressionDevice, firstIDWhichIsUsedToResetValueAfterChangingConstraints, Param.UpdateType.Report);				
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		} else {
			logger.warn(String.format("Panel Interface -> xpressionDevice -> clipParam is NULL for oid: %s", "xprn.addtakeitem.clip"));
		}					

		Param<?> clipList = xpressionDevice.locateParam("xprn.cliplist");	
		try {
			clipList.setValue(xpressionDevice, clips, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}			
	} // EOUpdateClipConstraintList
		
	/**
	 * Each of these refresh setters resets its refresh flag to 0, marking that refresh as
	 * finished.
	 */
	public void setRefreshClipDone() {
		setParamValue("xprn.refreshclips", 0);
	}
	
	public void setRefreshGroupsDone() {
		setParamValue("xprn.refreshgroups", 0);
	}
	
	public void setRefreshScenesDone() {
		setParamValue("xprn.refreshscenes", 0);
	}
	
	/**
	 * Plain write with no comparison, used by every public setter in this class.
	 */
	private void setParamValue(String oid, Object value) {
		setParamValue(oid, value, false);
	}
	
	/**
	 * Looks the OID up and writes value with a Report update. An OID that isn't present is skipped
	 * silently. When checkIfAlreadyAtThatValue is true, the write is also skipped if the param's
	 * first element already equals value. An encoding failure is printed and swallowed.
	 */
	private void setParamValue(String oid, Object value, Boolean checkIfAlreadyAtThatValue) {
		Param<?> paramToUpdate = xpressionDevice.locateParam(oid);
		
		if (checkIfAlreadyAtThatValue == true) {
			// skip the update if the param already holds this value
			if (null != paramToUpdate && paramToUpdate.getValue(0).equals(value)) {
				return;
			}
		}
		
		if (null != paramToUpdate) {		
			try {
				paramToUpdate.setValue(xpressionDevice, value, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}		
		}	
	}

} // EO class
