/*
 * Holds one Sequence-table take with its scene, timing, layer, transitions and frame buffer, plus
 * a map of published objects and an optional decoded thumbnail image added after construction.
 * Published objects are merged by id through setPublishedObject rather than replaced as a whole
 * map. The frame buffer getter needs the owning XPressionDevice, because a stored -1 is resolved
 * through that device's Tessera source manager. Countdown and Tessera source are read back as
 * empty strings when unset.
 */
package com.tallarix.xpression.model;

import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.managers.TesseraSourceManager;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents one row from the Sequence table in the Scene DB.
 * A Row in the DB has the following data.
 * 'id', 'layer', 'tesseraScene', 'sceneName', 'data', 'name', 'groupid', 'secondaryid', 'is_clip', 'type',
 * 'thumbnail', 'duration', 'framebuffer', 'cgN', 'cgB', 'transition', 'transitionIn', 'transitionOut',
 * 'backTrigger', 'dataTrigger', 'nowTrigger', 'overlayTransition', 'overlayIn', 'overlayOut'
 *
 */
public class SequenceItem
{
	//id
	private int takeid;
	//name
	private String name;
	/**
	 * Filled from the fourth constructor argument, not the third, which is the state.
	 */
	private String sceneName;
	private String countdown;
	private int sceneID;
	private String state;
	private String content;
	private String duration;
	//framebuffer
	private int frameBuffer;
	//layer
	private int layer;
	//thumbnail blob
	private String thumbnail;
	//transitionIn
	private String transitionIn;
	//transitionOut
	private String transitionOut;

	/**
	 * Tessera source UID looked up by getFrameBuffer when the stored frame buffer is -1.
	 */
	private String tesseraSource;
	/**
	 * Keyed by PublishedObject id; starts empty and is filled through setPublishedObject.
	 */
	private Map<Integer,PublishedObject> publishedObjects;
	private BufferedImage thumbnailImg;
	private int isClip;
	private int groupid;

	/**
	 * Argument order is take id, name, state, scene name, scene id, content, duration, frame
	 * buffer, layer, transition in, transition out, group id, Tessera source, clip flag; countdown
	 * is not taken here and stays null.
	 */
	public SequenceItem(int t, String n, String st, String s, int sID, String c, String d, int f, int l, String tIn, String tOut, int g, String ts, int isClip)
	{
		this.takeid = t;
		this.name = n;
		this.sceneName = s;
		this.state = st;
		this.sceneID = sID;
		this.content = c;
		this.duration = d;
		this.frameBuffer = f;
		this.layer = l;
		this.transitionIn = tIn;
		this.transitionOut = tOut;
		this.tesseraSource = ts;
		// The thumbnail string starts empty and the image null, so callers must set them
		// separately before use.
		thumbnail = "";
		publishedObjects = new HashMap<Integer, PublishedObject>();
		this.thumbnailImg = null;
		setIsClip(isClip);
		setGroupid(g);
	}

	public Map<Integer,PublishedObject> getPublishedObjects()
	{
		return publishedObjects;
	}

	/**
	 * For an id already in the map, the existing object is updated in place with the new name and
	 * items, so other holders of that object see the change; a new id gets a new PublishedObject.
	 */
	public void setPublishedObject( String name, Integer id, Collection<OnePublishedField> items )
	{
		if(publishedObjects.containsKey(id))
		{
			PublishedObject po = publishedObjects.get(id);
			po.setName(name);
			po.setItems(items);
			publishedObjects.replace(id, po);
		}
		else
		{
			PublishedObject po = new PublishedObject(name, id, items);
			publishedObjects.put(id, po);
		}
	}

	public int getTakeid()
	{
		return takeid;
	}
	public void setTakeid(int takeid)
	{
		this.takeid = takeid;
	}
	public String getName()
	{
		return name;
	}
	public void setName( String name )
	{
		this.name = name;
	}
	public String getSceneName()
	{
		return sceneName;
	}
	public void setSceneName(String sceneName)
	{
		this.sceneName = sceneName;
	}
	public int getSceneID()
	{
		return sceneID;
	}
	public void setSceneID(int sceneID)
	{
		this.sceneID = sceneID;
	}
	public String getContent()
	{
		return content;
	}
	public void setContent(String content)
	{
		this.content = content;
	}
	public String getDuration()
	{
		return duration;
	}
	public void setDuration(String duration)
	{
		this.duration = duration;
	}
	/**
	 * With a stored frame buffer of -1 and a Tessera mode other than "none", the ID mapped to the
	 * Tessera source UID is returned instead. For example, -1 in mode "none" returns -1, while 5
	 * always returns 5.
	 */
	public int getFrameBuffer(XPressionDevice xd)
	{
		String tesseraMode = xd.getTesseraMode();
		TesseraSourceManager tsm = xd.getTesseraSourceManager();
		// A null Tessera mode from the device throws here, since equals is called on it.
		if(frameBuffer==-1 && !tesseraMode.equals("none"))
		{
			return tsm.getIDforUID(tesseraSource);
		}
		return frameBuffer;
	}
	public void setFrameBuffer(int frameBuffer)
	{
		this.frameBuffer = frameBuffer;
	}
	public int getLayer()
	{
		return layer;
	}
	public void setLayer(int layer)
	{
		this.layer = layer;
	}
	public String getThumbnail()
	{
		return thumbnail;
	}
	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	public String getTransitionIn()
	{
		return transitionIn;
	}
	public void setTransitionIn(String transitionIn)
	{
		this.transitionIn = transitionIn;
	}
	public String getTransitionOut()
	{
		return transitionOut;
	}
	public void setTransitionOut(String transitionOut)
	{
		this.transitionOut = transitionOut;
	}
	public BufferedImage getThumbnailImg()
	{
		return thumbnailImg;
	}
	public void setThumbnailImg(BufferedImage thumbnailImg)
	{
		this.thumbnailImg = thumbnailImg;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public int getGroupid() {
		return groupid;
	}
	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}
	/**
	 * A countdown that was never set reads back as an empty string, never null.
	 */
	public String getCountdown() {
		if(countdown == null) {
			return "";
		}
		return countdown;
	}
	public void setCountdown(String countdown) {
		this.countdown = countdown;
	}
	/**
	 * Like the countdown, a null source reads back as an empty string, though getFrameBuffer uses
	 * the raw field.
	 */
	public String getTesseraSource() {
		if(tesseraSource==null)return "";
		return tesseraSource;
	}
	public void setTesseraSource(String tesseraSource) {
		this.tesseraSource = tesseraSource;
	}
	public int getIsClip() {
		return isClip;
	}
	public void setIsClip(int isClip) {
		this.isClip = isClip;
	}
}
