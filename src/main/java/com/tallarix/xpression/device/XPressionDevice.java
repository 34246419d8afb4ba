/*
 * Represents one remote device, reached at the address and port in its connection settings, as a
 * dashboard device. The constructor builds the managers, loads the param tree from the bundled
 * device.ogjson through initDevice, adds itself to the frame and the frame connection manager, and
 * starts the local HTTP server and the device monitor. Param changes and commands from panels are
 * routed by their OID or command id strings into calls on the CommandSender held in cs. initDevice
 * and reInitDevice replace that sender with a fresh one from a CommandSenderWrapper. Received
 * messages fan out to registered listeners, and several helpers scan the param table by OID
 * substring to list, prune or render generated params.
 */
package com.tallarix.xpression.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.util.ExternalObjectCreator;
import com.tallarix.xpression.httpserver.LocalHTTPServer;
import com.tallarix.xpression.managers.MaterialManager;
import com.tallarix.xpression.managers.OutputManager;
import com.tallarix.xpression.managers.ProjectManager;
import com.tallarix.xpression.managers.SceneManager;
import com.tallarix.xpression.managers.SequenceManager;
import com.tallarix.xpression.managers.TesseraSourceManager;
import com.tallarix.xpression.model.ClipServerInfo;
import com.tallarix.xpression.model.IXPression;
import com.tallarix.xpression.model.RPCVersion;
import com.tallarix.xpression.ogscript.CommandSenderWrapper;
import com.tallarix.xpression.ogscript.XPressionConnectionManager;
import com.tallarix.xpression.panelInterface.PanelInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements a Concrete Device - To be used in the Dashboard
 */
public class XPressionDevice extends Device
        implements IAlwaysRemovableDevice, IMonitoredDevice {

    /**
     * True only after initDevice has parsed the bundled JSON without an exception, and false again
     * at the start of every initDevice call. checkConnection and setDeviceInitialized also write
     * it. Being volatile, a write here is seen by reads on other threads.
     */
    private volatile boolean initialized = false;

    /** Set once initDevice has registered the listener that shows the status dot. */
    private boolean statusDotListenerAdded = false;

    /**
     * Replaced each time initDevice reaches its end and on each reInitDevice call. tickOnline and
     * checkConnection allow it to be null, but requestParamChange, reallyExecuteCommand and close
     * call it directly, so they need initDevice to have completed at least once.
     */
    private CommandSender cs;

    /**
     * Copied from the persistent "node-id" setting by setXpressionID and returned by both
     * getPrimaryIdentifier and getXpressionID.
     */
    private String xpressionID;

    /**
     * Holds "unset" from construction until setTesseraMode stores other text.
     */
    private String tesseraMode;

    /**
     * Assigned in the constructor before initDevice runs, because initDevice reads its "address",
     * "port" and "node-name" settings.
     */
    private ConnectionSettings connectionSettings;

    /**
     * Non-null exactly while it is registered with dmp; startDeviceMonitor and stopDeviceMonitor
     * keep that pairing.
     */
    private DeviceMonitor monitor;

    private OutputManager outputManager;

    private ProjectManager projectManager;

    private SequenceManager sequenceManager;

    private MaterialManager materialManager;

    private TesseraSourceManager tesseraSourceManager;

    private SceneManager sceneManager;

    /**
     * Starts true and is replaced by each updateLicense call, which also drives the alarm status.
     */
    private Boolean licensed = true;

    /**
     * A LinkedHashSet, so listeners are called in registration order and adding the same listener
     * twice registers it once.
     */
    private Collection<IXPressionMessageListener> messageListeners = new LinkedHashSet<>();

    /**
     * Created before initDevice so it can be handed to each CommandSenderWrapper, but started only
     * after initDevice returns in the constructor.
     */
    private LocalHTTPServer httpserver;

    private PanelInterface panelInterface;

    /**
     * Created empty in the constructor and handed out by getRPCVersion; this class does not fill
     * it.
     */
    private RPCVersion rpcVersion;

    /**
     * Created empty in the constructor; getClipListFromClipStore reads its host name and port when
     * it first builds the clip store interface.
     */
    private ClipServerInfo clipServerInfo;

    /**
     * The connection obtained together with cs from the same wrapper; reInitDevice destroys it
     * before building a new one.
     */
    private GenericConnection genConn;

    /**
     * Callback for raw messages passed to messageReceived, tagged with this device's slot number.
     */
    public interface IXPressionMessageListener {
        void messageReceived(int slot, byte[] bytes);
    }

    /**
     * Creates the device
     * @param slotNum
     * @param frame
     * @param connSettings
     * @param hideDevice 
     */
    public XPressionDevice(int slotNum, GearFrame frame, ConnectionSettings connSettings, boolean hideDevice) {
        // The steps below depend on their order: the managers and connectionSettings must exist
        // before initDevice, which reads the settings and builds the command sender. The frame,
        // HTTP server, connection manager and monitor are set up only afterwards.
        super(slotNum, frame);
        // Stored before initDevice, which reads it to decide whether to hide the device after the
        // params load.
        hide = hideDevice;
        // May write a default "node-id" into connSettings as a persistent setting before the
        // settings are stored on this device.
        setXpressionID(connSettings);  
        tesseraMode = "unset";
        panelInterface = new PanelInterface(this);
        httpserver = new LocalHTTPServer(this);
        outputManager = new OutputManager();
        projectManager = new ProjectManager();
        rpcVersion = new RPCVersion();
        clipServerInfo = new ClipServerInfo();
        sequenceManager = new SequenceManager(this);
        materialManager = new MaterialManager(); // Keep BEFORE initDevice
        tesseraSourceManager = new TesseraSourceManager(); // Keep BEFORE initDevice
        sceneManager = new SceneManager(); // Keep BEFORE initDevice
        connectionSettings = connSettings;
        setOnline(false);
        // Loads the params and opens the command connection. Loading failures are logged and leave
        // initialized false, but the device is still added to the frame below.
        initDevice();
        frame.addDevice(this);
        httpserver.start();
        DashboardSettings.getFrameConnectionManager().registerDevice(this);
        startDeviceMonitor();
        // initDevice has already set the IP address once; this repeats it next to the device name
        // update that follows.
        panelInterface.setIPAddress(connSettings);
        panelInterface.setDeviceName();



    }

    /**
     * Same as the four-argument constructor with hideDevice false.
     */
    public XPressionDevice(int slotNum, GearFrame frame, ConnectionSettings connSettings) {
        this(slotNum, frame, connSettings, false);

    }

    /**
     * Allocates an id for this {@link XPressionDevice} from its connection
     * settings, storing one built from address and port if none is set
     * 
     * @param connSettings
     * 
     */
    private void setXpressionID(ConnectionSettings connSettings) {
        if (!connSettings.hasSetting("node-id"))
            connSettings.setPersistentSetting("node-id",
                    connSettings.getPersistentSetting(
                            "address") + ":"
                            + connSettings.getPersistentSetting(
                                    "port")
                            + ":XPression");
        xpressionID = connSettings
                .getPersistentSetting("node-id");
    }

    /**
     * Returns the unique identifier used to identify this {@link Device}
     * 
     * @return unique identifier for this {@link Device}
     */
    public String getPrimaryIdentifier() {
        return xpressionID;
    }

    /**
     * Used to identify this* {@link Device} in the Presentation UI
     * 
     */
    @Override
    public String getLongName() {
        String s = super.getLongName();
        if (connectionSettings != null) {
            s += ": ";
            s += connectionSettings.getPersistentSetting(
                    "address");
        }
        return s;
    }

    /**
     * @return the outPutManager
     */
    public OutputManager getOutputManager() {
        return outputManager;
    }

    /**
     * @return sequencemanager
     */
    public SequenceManager getSequenceManager() {
        return sequenceManager;
    }

    /**
     * @return the projectManager
     */
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    /**
     * Register client listener for received message
     * 
     * @param cl
     */
    public void addMessageListener(IXPressionMessageListener cl) {
        // Duplicates are ignored by the set; registration takes effect for the next
        // messageReceived call.
        messageListeners.add(cl);
    }

    /**
     * Un-register client listener
     * 
     * @param cl
     */
    public void removeMessageListener(IXPressionMessageListener cl) {
        messageListeners.remove(cl);
    }

    /**
     * Returns the node id of this device
     * 
     * @return node id of this device
     */
    public String getXpressionID() {
        return xpressionID;
    }

    /**
     * Returns the {@link ConnectionSettings} for this {@link Device}
     * 
     * @return
     */
    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    /**
     * Returns the {@link IXPression} controller; currently always null
     * 
     * @return the controller
     */
    public IXPression getController() {
        return null;
    }

    /**
     * Closes this device
     */
    public void close() {
        // Shuts down the command sender first, then unregisters from the frame connection manager,
        // then runs the base close.
        cs.close(this);
        DashboardSettings.getFrameConnectionManager().unregisterDevice(this);
        super.close();
    }

    /**
     * Reloads the param tree from the bundled device.ogjson, applies the node name, and marks the
     * device initialized. It then hides the device if requested, adds the status-dot listener
     * once, and creates a new command sender and connection. The constructor, refreshAll and
     * connect all call it. Errors while loading are caught and logged, but the connection is still
     * built afterwards.
     */
    public void initDevice() {
        // Cleared first so that a reload that fails partway, or one running right now, reads as
        // not initialized.
        initialized = false;
        // A closed device returns here, before the listener, IP address or command sender are
        // touched.
        if (isClosed()) {
            return;
        }
        InputStream is = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = XPressionDevice.class
                    .getResourceAsStream("files/device.ogjson");
            // Copies the resource into memory in 1024-byte chunks until read returns -1. If the
            // resource is absent, getResourceAsStream returns null and the first read throws,
            // which the catch below handles.
            byte[] inBytes = new byte[1024];
            for (int read = is.read(
                    inBytes); read >= 0; read = is.read(inBytes)) {
                baos.write(inBytes, 0, read);
            }
            is.close();
            is = null;
            String jsonString = new String(baos.toByteArray(), "UTF-8");
            Map<String, Object> retMap = JsonParserUtils.getDefault()
                    .jsonToMap(jsonString);

            // Params are built only when "payload" is a JSON object. Any other shape skips param
            // creation, yet the method still goes on to set initialized true.
            Object payload = retMap.get("payload");
            if (payload instanceof Map) {
                JsonDeviceLink.getDefault().initDevice(this, (Map) payload);
            }

            // The param at 0xFF01 takes the "node-name" setting at index 0 as an Init update. If
            // that param does not exist, the step is skipped.
            Param<?> p = locateParam(0xFF01);
            if (p != null) {
                p.setValue(this,
                        connectionSettings.getSetting(
                                "node-name"),
                        0, UpdateType.Init);

            }
            // Set before doInitDevice and hideDevice, so code they run already sees the device as
            // initialized.
            initialized = true;
            doInitDevice();
            if (hide) {
                hideDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
            initialized = false;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Runs even when loading failed. Only the first call of initDevice registers it; refreshAll
        // and connect call initDevice again.
        if (!statusDotListenerAdded) {
            statusDotListenerAdded = true;
            addDeviceListener(new DeviceListener() {
                @Override
                public void statusChanged(Device device) {
                }

                @Override
                public void deviceChanged(Device device) {
                    // Forwards the device's current status to the panel status dot on every device
                    // change; status and close events are ignored.
                    panelInterface.setStatusDot(device.getStatus());
                }

                @Override
                public void deviceClosed(Device device) {
                }
            });
        }

        panelInterface.setIPAddress(connectionSettings);

        // Runs whether or not loading succeeded, so listeners see the new initialized state either
        // way.
        notifyStatusChanged();

        // Builds a new wrapper on every call and replaces cs and genConn with its sender and
        // connection. The port setting is parsed outside the try block, so a non-numeric port
        // throws NumberFormatException to the caller.
        CommandSenderWrapper csw = new CommandSenderWrapper(
                connectionSettings
                        .getSetting("address"),
                Integer.parseInt(connectionSettings
                        .getSetting("port")),
                true, httpserver, panelInterface, this);

        cs = csw.getCommandSender();
        genConn = csw.getConnection();
       
    }
    
    /**
     * Created lazily on the first clip list request from clipServerInfo's host and port, then
     * reused. Later changes to clipServerInfo do not reach the existing instance.
     */
    private ClipStoreInterface clipStore;
    public void getClipListFromClipStore() {
        if (clipServerInfo == null) {
            return;
        }
        if (clipStore == null) {
            clipStore = new ClipStoreInterface(clipServerInfo.getHostname(), clipServerInfo.getPort(), panelInterface);
        }
        clipStore.getClipList();
    }


    /**
     * Destroys the current connection and removes its entry from the connection manager, keyed by
     * address and port. It then builds a new wrapper the same way initDevice does. genConn must
     * already exist, so initDevice must have finished at least once.
     */
    public void reInitDevice() {
        // close the existing connection and reconnect
        genConn.destroyConnection();
        XPressionConnectionManager.unregisterRossTalkExConnection(connectionSettings
                .getSetting("address"),
                Integer.parseInt(connectionSettings
                        .getSetting("port")));
        CommandSenderWrapper csw = new CommandSenderWrapper(
                connectionSettings
                        .getSetting("address"),
                Integer.parseInt(connectionSettings
                        .getSetting("port")),
                true, httpserver, panelInterface, this);

        cs = csw.getCommandSender();
        genConn = csw.getConnection();
    }

    /**
     * Notify Device monitor of connection status
     */
    public void checkConnection() {
        // With no sender or a disconnected one, the device is marked initialized and offline so
        // the monitor can report it. When connected, nothing changes.
        if (cs == null || !cs.isConnected()) {
            setDeviceInitialized(true);
            setOnline(false);
        }

    }

    /**
     * Handles a param change request
     * 
     * @param param
     * @param newValue
     * @throws ParameterEncodingException
     */

    public void requestParamChange(Param<?> param, Object newValue)
            throws ParameterEncodingException {
        // A read-only device resets the param to its current value and sends nothing.
        if (isReadOnly()) {
            resetParam(param);
            return;
        }

        // convert to simple object (any),
        // so we can pass to the underlying controller
        if (newValue instanceof Number) {
            newValue = new Number[] { (Number) newValue };
        } else if (newValue instanceof String) {
            newValue = new String[] { (String) newValue };
        }

        // The OID string picks the action. The branches below are not exclusive and only some
        // return, so one request can fall through to several later checks.
        String strOid = param.getOid().toString();

        // A device name change is stored both on this param and on the 0xFF01 param, then falls
        // through to the remaining checks.
        if (strOid.equals("xprn.devicename")) {
            param.setValue(this,newValue, UpdateType.SetResponse);
            locateParam("0xFF01").setValue(this,newValue, UpdateType.SetResponse);
        }

        // Stored locally as a SetResponse and announced as a device change; nothing is sent to the
        // remote end.
        if (strOid.equals("0xFF16")) {
            param.setValue(this,newValue, UpdateType.SetResponse);
            notifyDeviceChanged();
            return;
        }

        if (strOid.equals("xprn.refreshclips")) {
            getClipListFromClipStore();
        }

        if (strOid.equals("xprn.refreshclips")) {
            Number[] val = (Number[]) newValue;
            if (val[0].intValue() == 1) {
                getClipListFromClipStore();
            }
        }

        // These refresh triggers act only when the value is 1; any other value sends nothing.
        if (strOid.equals("xprn.refreshgroups")) {
            Number[] val = (Number[]) newValue;
            if (val[0].intValue() == 1) {
                cs.getSequenceInfo();
            }
        }

        if (strOid.equals("xprn.refreshscenes")) {
            Number[] val = (Number[]) newValue;
            if (val[0].intValue() == 1) {
                cs.getSceneList();
            }
        }

        // Takes the sequence item whose id is the new value, then stops.
        if (strOid.equals("itemtotake") && newValue instanceof Number[]) {
            int takeID = ((Number[]) newValue)[0].intValue();
            cs.takeSequence(takeID);
            return;
        }

        // CLOSE!
        if (strOid.equals("xprn.functions.closeproject") && newValue instanceof Number[]) {
            int val = ((Number[]) newValue)[0].intValue();
            if (val == 1) {
                cs.closeProject(0);
            }
            return;
        }

        if (strOid.equals("xprn.functions.loadproject") && newValue instanceof String[]) {
            String project = ((String[]) newValue)[0];
            cs.loadProject(project);
            return;
        }

        // ADD
        if (strOid.equals("xprn.functions.addproject") && newValue instanceof String[]) {
            String project = ((String[]) newValue)[0];
            cs.addProject(project);

            return;
        }
        
        // Example: "xprn.outputs.2.outputstate.3.clear" splits into six parts, giving output 2 and
        // layer number 3. The actual layer is then read from index 0 of
        // "xprn.outputs.2.outputstate.3.layer", and clearLayer(layer, 2) is sent. Processing
        // continues to the checks after this one.
        if(strOid.startsWith("xprn.outputs") && strOid.endsWith(".clear")) {
           String v[] = strOid.split("\\.");
           int output = Integer.parseInt(v[2]);
           int layerNum = Integer.parseInt(v[4]);
           ParamInt layerParam = (ParamInt) locateParam("xprn.outputs."+output+".outputstate."+layerNum+".layer");
           int layer = layerParam.getValue(0);
           cs.clearLayer(layer, output);
           
        }

        /**
         * -------------------------------TAKE CONTROLS--------------------------
         */

        if (strOid.contains("sequenceitem")) {
            String infoString = strOid;
            infoString = infoString.substring("xprn.sequenceitem.take".length());
            String takeIDString = infoString.substring(0, infoString.indexOf("."));
            int takeID = Integer.parseInt(takeIDString);

            // A value of 0 takes the item offline and any other value takes it, with no local
            // value stored.
            if (strOid.contains("takeonline")) {
                if (((Number[]) newValue)[0].intValue() == 0) {
                    cs.takeOfflineSequence(takeID);
                } else {
                    cs.takeSequence(takeID);
                }
                return;
            }

            // Field names are matched by substring, so each matching check below sends its own
            // update for the same take.
            if (strOid.contains("layer")) {
                cs.updateSequenceItem(takeID, "layer", ((Object[]) newValue)[0]);
            }

            if (strOid.contains("framebuffer")) {
                String type = "framebuffer";
                // Items that the sequence manager reports as clips use the "serverChannel" field
                // instead of "framebuffer".
                if (sequenceManager.isSequenceItemAClip(takeID)) {
                    type = "serverChannel";
                }
                cs.updateSequenceItem(takeID, type, ((Object[]) newValue)[0]);
            }

            if (strOid.contains("name")) {
                cs.updateSequenceItem(takeID, "name", ((Object[]) newValue)[0]);
            }

            // Cue changes are not stored locally; the other field changes are stored below as a
            // SetResponse.
            if (strOid.contains("cue")) {
                return;
            }
            param.setValue(this,newValue, UpdateType.SetResponse);
        }

        // TAKE PUBLISH FIELDS

        if (strOid.startsWith("xprn.publishedfields.take")) {
            String infoString = strOid;

            infoString = infoString.substring("xprn.publishedfields.take".length());
            String takeIDString = infoString.substring(0, infoString.indexOf("."));
            String object = infoString.substring(infoString.indexOf(".") + 1, infoString.lastIndexOf("."));

            String type = infoString.substring(infoString.lastIndexOf(".") + 1);
            int takeID = Integer.parseInt(takeIDString);
            cs.updatePublishedField(takeID, object, type, ((Object[]) newValue)[0]);

            sequenceManager.clearThumbnailFor(takeID);
        }

        // // PLAYLIST

        if (strOid.startsWith("xprn.sequencerlist")) {
            String infoString = strOid;
            infoString = infoString.substring("xprn.sequencerlist.".length());
            String sequenceID = infoString.substring(0, infoString.indexOf("."));
            String type = infoString.substring(infoString.lastIndexOf(".") + 1);

            ParamInt takeIDParam = (ParamInt) locateParam("xprn.sequencerlist." + sequenceID + ".takeid");
            int takeID = takeIDParam.getValue(0);
            if (sequenceManager.isSequenceItemAClip(takeID) && type.equals("framebuffer")) {
                type = "serverChannel";
            }
            cs.updateSequenceItem(takeID, type, ((Object[]) newValue)[0]);
        }
        if (strOid.startsWith("xprn.functions.clearoutput")) {
            // The array element must be an Integer; any other Number type throws
            // ClassCastException here.
            Integer outputToClear = (Integer) ((Object[]) newValue)[0];
            cs.clearAllLayersOnOuput(outputToClear);
        }
        
        // Stored locally only; nothing is sent for this OID.
        if (strOid.contains("addtakeitem")) {           
            param.setValue(this,newValue, UpdateType.SetResponse);
        }
    }

    public boolean rebuildParameter(ObjectID oid) {
        return false;
    }

    public String[] getSecondaryIdentifiers() {
        return null;
    }

    /**
     * Numeric ids matched by getExternalObject below. The materials id is a final instance field;
     * the rest are static.
     */
    private static int XPRESSION_FULL_ICON = 241;
    private static int DEVICE_TREE_XML = 1;
    private static int XPRESSION_GRID_ID = 2;
    private static int TESTPATTERN_GRID_ID = 3;
    private final int materialsExternalObjectId = 11;
    private ExternalObject materialsExternalObject = null;
    private static int XPRESSION_WIDGET_DESCRIPTORS = 10;
    private static int CONFIG_ICON = 212;
    private static int CLOSE_ICON = 213;
    private static int NOLIC_ICON = 214;
    private static int ADD_ICON = 215;
    private static int CUE_ICON = 208;
    private static int EJECT_ICON = 216;
    private static int RESUME_ICON = 217;

    /**
     * Builds a new external object from a bundled resource on every call, except the materials
     * object, which is cached. storeInCache and forceRefresh are not used. An unknown id returns
     * null, as does an IOException, which is logged.
     */
    @SuppressWarnings("unchecked")
    public ExternalObject getExternalObject(int oid, boolean storeInCache,
            boolean forceRefresh) throws ExternalObjectException {

        try {
            if (oid == XPRESSION_FULL_ICON) {
                ExternalObject eo = ExternalObjectCreator.getDefault()
                        .createExternalObject(oid, "image-data", XPressionDevice.class
                                .getResource("files/xpression_16.png"));

                // Icons are marked to show status; the XML tree, grids and widget descriptors are
                // not.
                ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                return eo;
            } else {
                if (oid == DEVICE_TREE_XML) {
                    return ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "xml", XPressionDevice.class
                                    .getResource("files/device_tree.xml"));
                } else if (oid == XPRESSION_GRID_ID) {
                    // On a touch UI in narrow mode the tall-aspect variant is served. The same
                    // rule applies to the widget descriptors and the test pattern grid below.
                    if (UIUtils.isTouchUI() && UIUtils.isNarrowMode()) {
                        return ExternalObjectCreator.getDefault()
                                .createExternalObject(oid, "image-data", XPressionDevice.class
                                        .getResource("files/xpression_wWidgetsTallAspect.grid"));
                    }
                    return ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/xpression_wWidgets.grid"));
                } else if (oid == XPRESSION_WIDGET_DESCRIPTORS) {
                    if (UIUtils.isTouchUI() && UIUtils.isNarrowMode()) {
                        return ExternalObjectCreator.getDefault()
                                .createExternalObject(oid, "file", XPressionDevice.class
                                        .getResource("files/widgets/allXPressionWidgetsTallAspect.widgetdescriptors"));
                    }
                    return ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "file", XPressionDevice.class
                                    .getResource("files/widgets/allXPressionWidgets.widgetdescriptors"));
                } else if (oid == TESTPATTERN_GRID_ID) {
                    if (UIUtils.isTouchUI() && UIUtils.isNarrowMode()) {
                        return ExternalObjectCreator.getDefault()
                                .createExternalObject(oid, "image-data", XPressionDevice.class
                                        .getResource("files/testpatternTallAspect.grid"));
                    }
                    return ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/testpattern.grid"));
                } else if (oid == materialsExternalObjectId) {
                    // Returns the cached materials constraint object, creating a "No Materials"
                    // default on first use.
                    return getMaterialsExternalObject();
                } else if (oid == CONFIG_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/config.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                } else if (oid == CLOSE_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/close.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                } else if (oid == NOLIC_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/nolicense.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                } else if (oid == ADD_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/add.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                } else if (oid == CUE_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/cue.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                } else if (oid == EJECT_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/control-eject.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                } else if (oid == RESUME_ICON) {
                    ExternalObject eo = ExternalObjectCreator.getDefault()
                            .createExternalObject(oid, "image-data", XPressionDevice.class
                                    .getResource("files/icons/control-resume.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Retrieves an external object with the given oid
     * 
     * @param oid
     *            ID of external object to retrieve
     */
    public ExternalObject getExternalObject(int oid)
            throws ExternalObjectException {
        // Chains to the three-argument version with both flags false.
        return getExternalObject(oid, false);
    }

    /**
     * Retrieves an external object with the given oid
     * 
     * @param oid
     *            ID of external object to retrieve
     * @param storeInCache
     *            If true, the returned external object should be a cached
     *            value. This value should not be modified.
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache)
            throws ExternalObjectException {
        return getExternalObject(oid, storeInCache, false);
    }

    /**
     * Only reloads locally through refreshAll; it sends no restart to the remote end.
     */
    public void reboot() throws IOException {
        refreshAll();
    }

    /**
     * Reruns initDevice, which reloads params and builds a new command sender. It then resets the
     * HTTP server's parameters and republishes the device name to the panel.
     */
    public void refreshAll() {
        initDevice();
        httpserver.resetParameters();
        panelInterface.setDeviceName();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public IQueueThread getUpdateNotificationThread() {
        return null;
    }

    /**
     * Writing the value it already holds does nothing.
     */
    public void setDeviceInitialized(boolean value) {
        if (initialized == value) {
            return;
        }
        initialized = value;

    }

    public CommandSender getCommandSender() {
        return cs;
    }

    /**
     * Attempt to connect to Device - This device is connected on startup
     * 
     * @param xpressionSettings
     *            connection settings of the xpression device
     *
     */
    public void connect(ConnectionSettings xpressionSettings) {
        // The argument is not used; the settings stored at construction drive the connection.
        initDevice();
    }

    /**
     * Safe to call repeatedly; only the first call creates a monitor and adds it to dmp.
     */
    protected void startDeviceMonitor() {
        if (monitor != null) {
            return;
        }
        monitor = new DeviceMonitor(this);
        if (monitor != null) {
            dmp.addDevice(monitor);
        }
    }

    protected void stopDeviceMonitor() {
        if (monitor == null) {
            return;
        }
        dmp.removeDevice(monitor);
        monitor = null;
    }

    /**
     * Can be used to send heartbeats or poll this device quickly after going
     * offline
     * 
     * @return true if still alive response was received
     */
    public boolean tickOnline() {
        // Sends a heartbeat when a sender exists and returns isOnline() as it stands right after
        // sending.
        if (cs != null) {
            cs.heartbeat();
        }
        return isOnline();
    }

    /**
     * This device will be serviced on another thread
     * 
     * @return true if device was serviced
     */
    public boolean serviceDevice() {
        return false;
    }

    /**
     *
     * Message received; passed on to the registered listeners
     * 
     * @param inBytes
     *            the received message bytes
     */
    public void messageReceived(byte[] inBytes) {
        if (!messageListeners.isEmpty()) {
            // Iterates over an array copy, so a listener can add or remove listeners during
            // dispatch without disturbing the loop.
            for (Object o : messageListeners.toArray()) {
                ((IXPressionMessageListener) o).messageReceived(
                        this.getSlot(), inBytes);
            }
        }
    }

    /**
     * 
     * @param takeID
     */
    public void getSequenceThumbnail(int takeID) {

        // Forwards the request to the current sender, which must exist.
        cs.getSequenceThumbnail(takeID);
    }

    /**
     * Restore Persistent values at device startup
     * 
     * @param objects
     * @throws ParameterEncodingException
     */
    @SuppressWarnings("unchecked")
    @Override
    public void restorePersistentValues(Map<String, Object> objects)
            throws ParameterEncodingException {
        // Keys that do not resolve to an existing param are skipped. Values are converted with
        // toSimpleObject and applied as Report updates, not through requestParamChange.
        for (Entry<String, Object> entry : objects.entrySet()) {
            Param<?> p = getParam(OIDUtils.getFrom(entry.getKey()));
            if (p != null) {
                p.setValue(this,p.toSimpleObject(entry.getValue()), UpdateType.Report);
            }
        }
    }

    /**
     * Set new http port
     * 
     * @param listenPort
     */
    public void setHTTPPort(Integer listenPort) {
        panelInterface.setHTTPPort(listenPort);
    }

    /**
     * Removes the generated published-field and sequence-item params for one take. They are
     * collected first and deleted after the key walk, so the table is not changed while it is
     * iterated. The trailing dot keeps take 4 from matching take 42's "xprn.sequenceitem.take42."
     * params.
     */
    public void deleteParamsForTakeID(int takeID) {

        List<Param<?>> delOIDs = new ArrayList<>();
        ParamTable pTable = this.getParams();
        if (pTable != null) {
            Iterator<ObjectID> keys = pTable.keys();
            while (keys.hasNext()) {
                ObjectID id = keys.next();

                Param<?> p = pTable.get(id);
                if (p == null || p.getOid() == null) {
                    continue;

                }
                if (p.getOid().toString().contains(
                        "xprn.publishedfields.take" + takeID + ".")
                        || p.getOid().toString().contains(
                                "xprn.sequenceitem.take" + takeID + ".")) {
                    delOIDs.add(p);
                }
            }
        }

        for (Param<?> param : delOIDs) {
            pTable.delete(param);
        }
    }

    /**
     * Remove generated Params
     */
    public void deleteCreatedParams() {

        List<Param<?>> delOIDs = new ArrayList<>();
        ParamTable pTable = this.getParams();
        if (pTable != null) {
            Iterator<ObjectID> keys = pTable.keys();
            while (keys.hasNext()) {
                ObjectID id = keys.next();

                Param<?> p = pTable.get(id);
                if (p == null || p.getOid() == null) {
                    continue;

                }
                if (p.getOid().toString().contains(
                        "xprn.publishedfields.take")
                        || p.getOid().toString().contains(
                                "xprn.sequenceitem.take")) {
                    delOIDs.add(p);
                }
            }
        }

        for (Param<?> param : delOIDs) {
            pTable.delete(param);
        }
    }

    /**
     * Prints each param OID to standard output. Unlike the other table walks, it does not check
     * for a missing table.
     */
    public void printTable() {
        System.out.println("TABLE NOW CONTAINS:");

        ParamTable pTable = this.getParams();
        for (Param<?> param : pTable) {
            System.out.println("  " + param.getOid());
        }
    }

    /**
     * returns a table of labels and params for all OIDs containing the
     * search string.
     * 
     * @param searchString
     *            text the OIDs must contain.
     * @return
     */
    public String getParamList(String searchString) {
        // Builds table markup with one label and one param row per matching OID. OIDs are sorted
        // as strings, so "take10" comes before "take2". An empty search string matches every OID.
        StringBuffer retBuf = new StringBuffer();
        ArrayList<String> retOIDs = new ArrayList<String>();

        retBuf.append("<table>");

        ParamTable pTable = this.getParams();
        if (pTable != null) {

            Iterator<ObjectID> keys = pTable.keys();
            while (keys.hasNext()) {
                ObjectID id = keys.next();

                Param<?> p = pTable.get(id);
                if (p == null || p.getOid() == null) {
                    continue;
                }
                if (p.getOid().toString().contains(searchString)) {
                    retOIDs.add(p.getOid().toString());

                }
            }
        }

        Collections.sort(retOIDs);
        for (int i = 0; i < retOIDs.size(); i++) {
            retBuf.append("  <tr>\n");

            retBuf.append("    <label colspan=\"1\" fill=\"both\" name=\""
                    + retOIDs.get(i)
                    + "\" rowspan=\"1\" weightx=\"1.0\" weighty=\"1.0\"/>\n");

            retBuf.append("    <param colspan=\"1\" fill=\"both\" oid=\"" + retOIDs.get(i)
                    + "\" rowspan=\"1\" weightx=\"1.0\" weighty=\"1.0\"/>\n");

            retBuf.append("  </tr>\n");

        }
        retBuf.append("</table>");

        return retBuf.toString();
    }

    /**
     * return the standard material manger.
     * 
     * @return
     */
    public MaterialManager getMaterialManager() {
        return materialManager;
    }

    /**
     * return the tessera source manager.
     * 
     * @return
     */
    public TesseraSourceManager getTesseraSourceManager() {
        return tesseraSourceManager;
    }

    /**
     * returns a list of parameters for publish fields that are taking material.
     * 
     * @return
     */
    public ArrayList<Param<?>> getMaterialPublishedFields() {
        // Collects published-field params whose OID also contains ".material", in table key order;
        // the list is empty when there is no table.
        ArrayList<Param<?>> retOIDs = new ArrayList<Param<?>>();

        ParamTable pTable = this.getParams();

        if (pTable != null) {
            Iterator<ObjectID> keys = pTable.keys();
            while (keys.hasNext()) {
                ObjectID id = keys.next();

                Param<?> p = pTable.get(id);
                if (p == null || p.getOid() == null) {
                    continue;
                }
                if (p.getOid().toString().contains("xprn.publishedfields")
                        && p.getOid().toString().contains(".material")) {
                    retOIDs.add(p);
                }
            }
        }
        return retOIDs;
    }

    /**
     * Get the servers RPCVersion
     * 
     * @return RPCVersion object containing semantic version
     */
    public RPCVersion getRPCVersion() {
        return rpcVersion;
    }

    /**
     * Only the 0xFF16 param keeps the index; every other OID drops it and goes through the
     * two-argument requestParamChange.
     */
    @Override
    public void requestParamChange(Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {
        if (isReadOnly()) {
            resetParam(param, index);
            return;
        }
        String strOid = param.getOid().toString();

        if (strOid.equals("0xFF16")) {
            param.setValue(this,newValue, index, UpdateType.SetResponse);
            notifyDeviceChanged();
        } else {
            requestParamChange(param, newValue);
        }
    }

    /**
     * Each recognised command id sends its call through cs. An argument map must be non-empty for
     * any call that reads arguments. Whatever was sent, the base class still handles the command,
     * and its result is returned.
     */
    @Override
    protected boolean reallyExecuteCommand(Command c) {
        if (c == null || c.getCommandID() == null) {
            return false;
        }

        if ("cmds.send_rosstalk".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                String command = (String) commandArgs.get("command");
                if (command != null)
                    cs.sendRossTalk(command);
            }

        }
        if ("cmds.load_project".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                String project = (String) commandArgs.get("projectPath");
                if (project != null)
                    cs.loadProject(project);

            }
        }
        if ("cmds.add_project".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                String project = (String) commandArgs.get("projectPath");
                if (project != null)
                    cs.addProject(project);

            }

        }

        if ("cmds.close_project".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer projectID = (Integer) commandArgs.get("projectNum");
                if (projectID != null)
                    cs.closeProject(projectID);
            }
        }
        if ("cmds.close_allproject".equals(c.getCommandID().getStrOID())) {

            cs.closeAllProjects();
        }

        if ("cmds.take".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer takeID = (Integer) commandArgs.get("takeid");
                if (takeID != null)
                    cs.takeSequence(takeID);
            }
        }
        if ("cmds.takeoffline".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer takeID = (Integer) commandArgs.get("takeid");
                if (takeID != null)
                    cs.takeOfflineSequence(takeID);
            }
        }
        if ("cmds.cue".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer takeID = (Integer) commandArgs.get("takeid");
                if (takeID != null)
                    cs.cueSequence(takeID);
            }
        }
        if ("cmds.clearlayer".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer output = (Integer) commandArgs.get("output");
                Integer layer = (Integer) commandArgs.get("layer");
                if (output != null && layer != null) {
                    // Command arguments number outputs from 1, and the sender takes them from 0.
                    // For example, output 1 becomes 0. Param-driven clears above pass the output
                    // number taken from the OID unchanged.
                    output = output.intValue() - 1;
                    cs.clearLayer(layer, output);
                }
            }
        }
        
        if ("cmds.clearalllayers".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer output = (Integer) commandArgs.get("output");
                if ( output != null) {
                    output = output.intValue() - 1;
                    cs.clearAllLayersOnOuput(output);
                }
            }
        }

        if ("cmds.create_take_from_scene".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer scene = (Integer) commandArgs.get("sceneid");
                Integer groupID = (Integer) commandArgs.get("groupid");
                // A missing group id becomes -1 before the call, while a missing scene id is
                // passed on as null.
                if (groupID == null) {
                    groupID = -1;
                }
                cs.createTakeItemFromScene(scene, groupID);
            }
        }
        if ("cmds.create_take_from_clip".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                String clipGUID = (String) commandArgs.get("clipid");
                // A missing group id becomes -1, as for scenes; the clip id and take name are
                // passed on even when null.
                Integer groupID = (Integer) commandArgs.get("groupid");
                if (groupID == null) {
                    groupID = -1;
                }
                String clipname = (String) commandArgs.get("takename");
                cs.createTakeItemFromClip(clipGUID, groupID, clipname);
            }
        }

        if ("cmds.move_take_to_group".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer takeid = (Integer) commandArgs.get("takeid");
                Integer group = (Integer) commandArgs.get("groupid");
                // A move or delete is sent only when every required id is present.
                if (takeid != null && group != null) {
                    cs.moveTakeToGroup(takeid, group);
                }
            }
        }

        if ("cmds.delete_take".equals(c.getCommandID().getStrOID())) {

            Map<String, Object> commandArgs = c.getArguments();
            if (commandArgs.size() > 0) {
                Integer takeid = (Integer) commandArgs.get("takeid");
                if (takeid != null) {
                    cs.deleteTakeItem(takeid);
                }
            }
        }

        if ("cmds.clearalloutputs".equals(c.getCommandID().getStrOID())) {

            cs.clearAllOutputs();
        }

        return super.reallyExecuteCommand(c);
    }


    /**
     * Update Alarm Status
     * 
     * @param licensed
     */
    public void updateLicense(boolean licensed, String licenseFailMessage) {
        // Stores the flag, updates the panel, and runs the base alarm update. It then sets alarm 1
        // with a fixed message when unlicensed, or clears it to 0 with an empty message.
        this.licensed = licensed;
        panelInterface.updateLicense(licensed, licenseFailMessage);
        super.updateAlarmStatus();
        if (!this.licensed) {
            setAlarmStatus(1, "DashBoard Control license not available");
        } else {
            setAlarmStatus(0, "");
        }
    }

    /**
     * @return sceneManager
     */
    public SceneManager getSceneManager() {
        return sceneManager;
    }

    /**
     * @param textContent
     */
    public void setTesseraMode(String textContent) {
        tesseraMode = textContent;
    }

    /**
     * @return textContent
     */
    public String getTesseraMode() {
        return tesseraMode;
    }

    /**
     * Return the panelInterface
     * 
     * @return panelInterface
     */
    public PanelInterface getPanelInterface() {
        return panelInterface;
    }

    /**
     * Serialises a string-choice constraint to JSON and stores the UTF-8 bytes in a new external
     * object under the materials id. That object is attached to the constraint. It is not cached
     * here; callers store it with setMaterialsExternalObject.
     */
    public ConstraintStringChoice buildMaterialsConstraint(String[] choices) {
        ConstraintStringChoice newstringcon = new ConstraintStringChoice(
                choices);
        Map<String, Object> m = JsonDeviceLink
                .serializeConstraint(newstringcon);
        String s_m = JsonParserUtils.getDefault().serializeJSON(m);
        ExternalObject e = new ExternalObject(OIDUtils.getFrom(
                getMaterialsExternalObjectId()), 1);
        e.setBytes(s_m.getBytes(StandardCharsets.UTF_8), 0);
        newstringcon.setExternalObject(e);
        return newstringcon;
    }

    /**
     * returns the external object of the materials string choice constraint,
     * creating one with "No Materials" if none is set.
     * 
     * @return the external object for material.
     */
    public ExternalObject getMaterialsExternalObject() {
        // The first call builds and caches a one-choice "No Materials" constraint object; later
        // calls return whatever is cached.
        if (materialsExternalObject == null) {
            ConstraintStringChoice constraint = buildMaterialsConstraint(
                    new String[] { "No Materials" });
            setMaterialsExternalObject(constraint.getExternalObject());
        }
        return materialsExternalObject;
    }

    /**
     * Sets the materials external object instance.
     * 
     * @param eo
     *            the external object instance.
     */
    public void setMaterialsExternalObject(ExternalObject eo) {
        materialsExternalObject = eo;
    }

    /**
     * Gets the ID of the materials external object.
     * 
     * @return the id of the material external object.
     */
    public int getMaterialsExternalObjectId() {
        return materialsExternalObjectId;
    }

    /**
     * Passes the text straight to the current sender.
     */
    public void sendRossTalkCommand(String command) {
        cs.sendRossTalk(command);
    }
    
    /**
     * Pending reload timer; null when no reload is waiting.
     */
    private Timer forceReloadTimer;
    
    /**
     * Notifies a device change after a short delay so clients reload,
     * restarting the delay if a reload is already pending
     */
    public void forceReload() {
        // Restarts the delay on each call, so calls at 0 s and 3 s give one notification at about
        // 7 s. Each call starts a fresh Timer after cancelling the previous one.
        if ( forceReloadTimer != null)
            forceReloadTimer.cancel();
        forceReloadTimer = new Timer();
        forceReloadTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                notifyDeviceChanged();
                forceReloadTimer = null;

            }
            
        }, 4000);

        
    }
    
    /**
     * Set from the constructor argument. initDevice checks it after each successful load, so a
     * reload hides the device again.
     */
    private boolean hide = false;
    private void hideDevice()  {
        
        // Writes 1 to the param at 0xFF0B as a Report update. Nothing happens when that param is
        // absent, and an encoding failure is only logged.
        Param p = this.locateParam(0xFF0B);
        if ( p != null) {
            try {
                p.setValue(this,1, UpdateType.Report);
           
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }     
    }
    /**
     * Returns the clip server info
     * @return
     */
    public ClipServerInfo getClipServerInfo() {
        // Returns the instance created in the constructor, which getClipListFromClipStore also
        // reads.
        return clipServerInfo;
    }
 

   
}
