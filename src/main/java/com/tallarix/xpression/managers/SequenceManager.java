/*
 * Keeps a rundown of groups, each holding items identified by take ID, and answers lookups on them
 * by scanning every group and item and taking the first match in map order. The update methods
 * fill a group one field at a time, creating a default group the first time a key is seen.
 * Thumbnails come from the device asynchronously: getThumbnailThreadsafe asks the device and waits
 * on a lock for that take ID, and saveThumbnail stores the image and wakes that waiter. Only
 * syncMutexes is a concurrent map; the group map is a plain HashMap.
 */
package com.tallarix.xpression.managers;

import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.model.OnePublishedField;
import com.tallarix.xpression.model.PublishedObject;
import com.tallarix.xpression.model.SequenceGroup;
import com.tallarix.xpression.model.SequenceItem;
import com.tallarix.xpression.utils.IO;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceManager
{
	/**
	 * Groups keyed by the integer the update methods are called with, which is separate from the
	 * group's own take ID.
	 */
	private Map<Integer,SequenceGroup> sequence;
	/**
	 * Read, written and removed by the threads that wait for thumbnails and by the device thread
	 * that delivers them.
	 */
	private Map<Integer,Object> syncMutexes;
	
	// used to request thumbnails from the device
	private XPressionDevice xd;
	/**
	 * A 400x200 black placeholder with centred white text, drawn once in the constructor and
	 * returned when a requested thumbnail does not arrive in time.
	 */
	private BufferedImage noThumbImage = null;
	/**
	 * Same size and drawing as the no-thumbnail image but labelled for groups, because
	 * getThumbnail returns it for any group take ID.
	 */
	private BufferedImage groupImage = null;
	
	public SequenceManager(XPressionDevice xd)
	{
		sequence = new HashMap<Integer,SequenceGroup>();
		syncMutexes = new ConcurrentHashMap<Integer,Object>();
		
		this.xd = xd;
		
		noThumbImage = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = noThumbImage.createGraphics();
		graphics.setPaint (new Color (0, 0, 0));
		graphics.fillRect ( 0, 0, noThumbImage.getWidth(), noThumbImage.getHeight() );
		Font displayFont = new Font("SansSerif", Font.BOLD, 24);
		graphics.setFont(displayFont);
		graphics.setPaint (new Color (255, 255, 255));
		String s = "No Thumbnail";
		FontMetrics fm = graphics.getFontMetrics(displayFont);
		// Centres the text horizontally; for a string 160 pixels wide, x = (400 - 160) / 2 = 120.
		int x = (noThumbImage.getWidth() - fm.stringWidth(s)) / 2;
		// Vertical centring puts the text box in the middle, then adds the ascent because
		// drawString takes the baseline; for a height of 28 and an ascent of 22, y = (200 - 28) /
		// 2 + 22 = 108.
		int y = ((noThumbImage.getHeight() - fm.getHeight()) / 2) + fm.getAscent();
		graphics.drawString(s, x, y);
		
		groupImage = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
		graphics = groupImage.createGraphics();
		graphics.setPaint (new Color (0, 0, 0));
		graphics.fillRect ( 0, 0, noThumbImage.getWidth(), noThumbImage.getHeight() );
		graphics.setFont(displayFont);
		graphics.setPaint (new Color (255, 255, 255));
		s = "GROUP";
		// Reuses the metrics taken for the first image; this is valid because both images use the
		// same font.
		x = (groupImage.getWidth() - fm.stringWidth(s)) / 2;
		y = ((groupImage.getHeight() - fm.getHeight()) / 2) + fm.getAscent();
		graphics.drawString("GROUP", x, y);
	}

	public void printSequence()
	{
		for(Integer key : sequence.keySet())
		{
			IO.List("\n=====================================\ngroup "+key);
			
			IO.List("  name: "+sequence.get(key).getName());
			IO.List("  description: "+sequence.get(key).getDescription());
			
			IO.List("  items: ");
			if(sequence.get(key).getItems() != null)
			{
				for(SequenceItem si : sequence.get(key).getItems())
				{
					IO.List("  item: "+si.getTakeid()+"state: "+si.getState()+" name: "+si.getName()+ " scene: "+si.getSceneName());
				}
			}
			else
			{
				IO.List("  NO SEQUENCE ITEMS!");	
			}
			
		}
	}
	
	public ArrayList<SequenceGroup> getSequence()
	{
		ArrayList<SequenceGroup> returnOut = new ArrayList<SequenceGroup>();
		for(Integer key : sequence.keySet())
		{
			returnOut.add(sequence.get(key));
		}
		return returnOut;
	}
	
	/**
	 * Sets the name of group i, or creates the group with take ID -1, an empty description and an
	 * empty item list; the other update methods below follow the same pattern, so a group's fields
	 * can arrive in any order.
	 */
	public void updateSequenceName(int i, String textContent)
	{
		if(sequence.containsKey(i))
		{
			SequenceGroup temp = sequence.get(i);
			temp.setName(textContent);
			sequence.replace(i, temp);
		}
		else
		{
			sequence.put(i, new SequenceGroup(textContent,-1,"",new ArrayList<SequenceItem>()));
		}	
		
	}

	public void updateTakeID(int i, String textContent)
	{
		if(sequence.containsKey(i))
		{
			SequenceGroup temp = sequence.get(i);
			// Integer.parseInt throws NumberFormatException on text that is not a whole number,
			// and the group is then left unchanged.
			temp.setTakeid(Integer.parseInt(textContent));
			sequence.replace(i, temp);
		}
		else
		{
			sequence.put(i, new SequenceGroup("",Integer.parseInt(textContent),"",new ArrayList<SequenceItem>()));
		}	
		
	}
	
	public void updateDescription(int i, String textContent)
	{
		if(sequence.containsKey(i))
		{
			SequenceGroup temp = sequence.get(i);
			temp.setDescription(textContent);
			sequence.replace(i, temp);
		}
		else
		{
			sequence.put(i, new SequenceGroup("",-1,textContent,new ArrayList<SequenceItem>()));
		}
		
	}
	
	public void updateSequenceItems(int i, Collection<SequenceItem> sequenceItems)
	{
		if(sequence.containsKey(i))
		{
			SequenceGroup temp = sequence.get(i);
			temp.setItems(sequenceItems);
			sequence.replace(i, temp);
		}
		else
		{	
			sequence.put(i, new SequenceGroup("",-1,"",sequenceItems));
		}
		
	}

	public void saveThumbnail(int takeID, BufferedImage image_tn)
	{
		// A null image stores nothing, but the waiter is still woken below and then falls back to
		// the placeholder instead of waiting for the full timeout.
		if(image_tn != null)
		{
			for(int sgKey : sequence.keySet())
			{
				SequenceGroup sg = sequence.get(sgKey);
				Collection<SequenceItem> siList = sg.getItems();
				for(SequenceItem si : siList)
				{
					if(si.getTakeid() == takeID)
					{
						si.setThumbnailImg(image_tn);
					}
				}
			}
		}
		
		// wake any thread waiting for this thumbnail; the lock object is read once, since a
		// waiting thread may remove it at any time
		Object mutex = syncMutexes.get(takeID);
		if(mutex != null)
		{
			synchronized(mutex)
			{
				mutex.notifyAll();
			}
		}
	}

	/**
	 * Returns the shared group image for a group take ID, or the item's stored thumbnail, which
	 * can be null before it has been saved; it also returns null when the take ID is unknown.
	 */
	public BufferedImage getThumbnail(int takeID)
	{	
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			if(takeID == sg.getTakeid())
			{
				return groupImage;	
			}
			else
			{
				Collection<SequenceItem> siList = sg.getItems();
				for(SequenceItem si : siList)
				{
					if(si.getTakeid() == takeID)
					{
						return si.getThumbnailImg();
					}
				}
			}
			
		}
		return null;
	}

	/**
	 * Marks each item "online" if its take ID is in the list and clears the state of every other
	 * item, so the list must be complete rather than a delta.
	 */
	public void updateSequenceStates(ArrayList<Integer> takeIDsOnline)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			Collection<SequenceItem> siList = sg.getItems();
			for(SequenceItem si : siList)
			{
				if(takeIDsOnline.contains(si.getTakeid()))
				{
					si.setState("online");
				}
				else
				{
					si.setState("");
				}
			}
		}
	}
	
	
	public void updateSequencePublishedFields(int takeID, String objectName, int objectId, ArrayList<OnePublishedField> items)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			// Rebuilds each group's list with the same items in the same order, passing it back
			// through setItems after the matching item has been updated in place.
			ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
			Collection<SequenceItem> old = sg.getItems();
			for(SequenceItem si : old)
			{
				if(si.getTakeid() == takeID)
				{
					si.setPublishedObject(objectName, objectId, items);
				}
				
				newList.add(si);
			}
			
			sg.setItems(newList);
		}
	}

	public Map<Integer,PublishedObject> getPublishedObjectsForSequence(int takeID)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			Collection<SequenceItem> siList = sg.getItems();
			for(SequenceItem si : siList)
			{
				if(si.getTakeid() == takeID)
				{
					return si.getPublishedObjects();
				}
			}
		}
		
		// An unknown take ID yields an empty map rather than null, so callers can iterate over the
		// result directly.
		return new HashMap<Integer,PublishedObject>();
	}


	/**
	 * Finds the first field whose object name matches exactly and whose type matches ignoring
	 * case, for example "Text" against "text"; returns null when no such field exists.
	 */
	public Object getPublishedFieldValueForSequence(int takeID, String object, String type)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			Collection<SequenceItem> siList = sg.getItems();
			for(SequenceItem si : siList)
			{
				if(si.getTakeid() == takeID)
				{
					Map<Integer,PublishedObject> publishedObjects = si.getPublishedObjects();

					for(Integer opo : publishedObjects.keySet())
					{
						PublishedObject oneObject = publishedObjects.get(opo);
						
						if(oneObject.getName().equals(object))
						{
							for(OnePublishedField opf : oneObject.getItems())
							{
								if(opf.getType().toLowerCase().equals(type.toLowerCase()))
								{
									return opf.getValue();
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	public void updateSequenceState(int takeid, String string)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
			Collection<SequenceItem> old = sg.getItems();
			for(SequenceItem si : old)
			{
				if(si.getTakeid() == takeid)
				{
					si.setState(string);
				}
				
				newList.add(si);
			}
			
			sg.setItems(newList);	
		}		
	}

	/**
	 * Returns the state of the first item with this take ID, or an empty string when none exists,
	 * which is the same value updateSequenceStates gives offline items.
	 */
	public String getStateForTakeID(int takeID)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			Collection<SequenceItem> siList = sg.getItems();
			for(SequenceItem si : siList)
			{
				if(si.getTakeid() == takeID)
				{
					return si.getState();
				}
			}
			
		}
		return "";
	}

	/**
	 * Returns a cached thumbnail at once; otherwise it requests one from the device and waits up
	 * to 5000 ms on a lock object for this take ID, which saveThumbnail notifies. It returns the
	 * thumbnail if it arrived and the placeholder if it did not, and after an interrupt it returns
	 * a blue 200x100 image.
	 */
	public BufferedImage getThumbnailThreadsafe(int takeID)
	{
		BufferedImage tn = getThumbnail(takeID);
		
		// NO CACHED THUMBNAIL!
		if(tn == null)
		{
			// OBJECT FOR TAKEID
			// Want a unique object for each "waiting" takeid
			Object o = null;
			
			// Double-checked creation under this manager's monitor ensures that threads waiting
			// for the same take ID share one lock object, so a single notifyAll reaches all of
			// them.
			if(!syncMutexes.containsKey(takeID))
			{
				// synchronize on this manager
				synchronized(this)
				{
					// check again in case another thread created it
					if(!syncMutexes.containsKey(takeID))
					{
						o = new Object();
						syncMutexes.put(takeID, o);
					}
					else
					{
						// access the object, made again if a finished waiter removed it meanwhile
						o = syncMutexes.computeIfAbsent(takeID, k -> new Object());
					}
				}
			}
			else
			{
				// access the object, made again if a finished waiter removed it meanwhile
				o = syncMutexes.computeIfAbsent(takeID, k -> new Object());
			}
			
			// synchronize on it
			synchronized(o)
			{
				// Checked again while holding the lock, because the thumbnail may have been saved
				// between the first lookup and taking the lock.
				tn = getThumbnail(takeID);
				
				if(tn == null)
				{
					// REQUEST IT
            	try
					{
						// The request is sent while the lock is held, so the notify from
						// saveThumbnail cannot run until wait has released the lock, and the
						// wake-up is not lost.
						xd.getSequenceThumbnail(takeID);
					
						// WAIT AT TIMEOUT
						o.wait(5*1000);	
						
						// check after timeout duration
						tn = getThumbnail(takeID);
						
						// arrived while waiting
						if(tn != null)
						{
							return tn;
						}
						// not arrived in time
						else
						{
							return noThumbImage;
						}
					}
					catch(InterruptedException e1)
					{
						// keep the interrupt for the caller
						Thread.currentThread().interrupt();
					}

				}	
			}
			
			// remove the object, unless a later waiter has put its own in its place
			syncMutexes.remove(takeID, o);
			
			// null?
			if(tn == null)
			{
				BufferedImage b_img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB );
				Graphics2D graphics = b_img.createGraphics();
				graphics.setPaint (new Color (0, 0, 255));
				graphics.fillRect ( 0, 0, b_img.getWidth(), b_img.getHeight() );
				tn = b_img;
			}
		}		
		
		// cached thumbnail?
		return tn;
	}

	/**
	 * Removes from each group the last item with this take ID found in the scan; the removal
	 * happens after the loop because removing while iterating would throw
	 * ConcurrentModificationException.
	 */
	public void deleteSequenceWithTakeID(int takeid)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			Collection<SequenceItem> siList = sg.getItems();
				
			SequenceItem toRemove = null;
			for(SequenceItem si : siList)
			{
				if(si.getTakeid() == takeid)
				{
					toRemove = si;
				}
			}
			
			if(toRemove != null)
			{
				siList.remove(toRemove);
			}
			
			// update group
			sg.setItems(siList);
		}		
	}

	public void printSequenceList()
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			StringBuffer takes = new StringBuffer();
			Collection<SequenceItem> siList = sg.getItems();
			for(SequenceItem si : siList)
			{
				takes.append(si.getTakeid()+" "+si.getName()+ " ");
			}
		}
	}

	
	public void clearSequences()
	{
		sequence.clear();
	}

	/**
	 * Clears both thumbnail fields of matching items, so the next getThumbnailThreadsafe call sees
	 * null and asks the device again.
	 */
	public void clearThumbnailFor(int takeid)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
			Collection<SequenceItem> old = sg.getItems();
			for(SequenceItem si : old)
			{
				if(si.getTakeid() == takeid)
				{
					si.setThumbnailImg(null);
               si.setThumbnail(null);
				}
				
				newList.add(si);
			}
			
			sg.setItems(newList);	
		}		
	}

	/**
	 * True if the take ID belongs to a group or to any item in any group.
	 */
	public boolean itemExists(int takeID)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			// is this a group takeid?
			if(sg.getTakeid() == takeID)
			{
				return true;
			}
			{
				// if it's not a group takeid, then check contents!
				Collection<SequenceItem> old = sg.getItems();
				for(SequenceItem si : old)
				{
					if(si.getTakeid() == takeID)
					{
						return true;
					}
				}
			}
		}	
		
		return false;
	}

	/**
	 * Replaces every item with the given takeID in all groups.
	 */
	public void replaceTakeIDWith(int takeID, SequenceItem replace)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
			Collection<SequenceItem> old = sg.getItems();
			for(SequenceItem si : old)
			{
				if(si.getTakeid() == takeID)
				{
					newList.add(replace);
				}
				else
				{
					newList.add(si);
				}
			}
			
			sg.setItems(newList);	
		}		
	}

	public void addTakeID(int takeID, SequenceItem newSeq)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			Collection<SequenceItem> old = sg.getItems();
			// Appends the item only to the group whose own take ID equals the item's group ID; the
			// list returned by getItems is changed directly.
			if(newSeq.getGroupid() == sg.getTakeid())
			{
				// add new sequence item
				old.add(newSeq);
			}
			
			sg.setItems(old);
		}
	}

	public void printPublishedFieldForTake(int takeID)
	{
		for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			Collection<SequenceItem> siList = sg.getItems();
			for(SequenceItem si : siList)
			{
				if(si.getTakeid() == takeID)
				{
					Map<Integer,PublishedObject> objects = si.getPublishedObjects();
					for(Integer objNum : objects.keySet())
					{
	               PublishedObject po = objects.get(objNum);
	               Collection<OnePublishedField> fields = po.getItems();
	               for(OnePublishedField pf : fields)
	               {
	            	   System.out.println(""+po.getName()+"--"+pf.getType()+"--"+pf.getValue());
	               }
					}
				}
			}
		}
	}

	
   /**
    * Get the map of group takeIDs to group names
    * 
    * @return group takeID to name map
    */
   public Map<Integer,String> getGroupIDs()
   {
      HashMap<Integer,String> retVals = new HashMap<Integer,String>();
      
      for (int sgKey : sequence.keySet())
      {
         SequenceGroup sg = sequence.get(sgKey);
         retVals.put(sg.getTakeid(), sg.getName());
      }
      return retVals;
   }

   /**
    * Returns the take ID of the first item of the matching group in its collection's iteration
    * order; a non-group take ID or an empty group returns the input unchanged.
    */
   public int getFirstSequenceInGroup(int takeID)
   {
      for (int sgKey : sequence.keySet())
      {
         SequenceGroup sg = sequence.get(sgKey);
         if(sg.getTakeid() == takeID)
         {
            Collection<SequenceItem> takeItems = sg.getItems();
            for (Iterator<SequenceItem> iterator = takeItems.iterator(); iterator.hasNext();)
            {
               SequenceItem si = iterator.next();
               return si.getTakeid();
            }
         }
      }
      return takeID;
   }

   public void updateCountdown(int takeID, String countdownval)
   {
	   for(int sgKey : sequence.keySet())
		{
			SequenceGroup sg = sequence.get(sgKey);
			
			ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
			Collection<SequenceItem> old = sg.getItems();
			for(SequenceItem si : old)
			{
				if(si.getTakeid() == takeID)
				{
					si.setCountdown(countdownval);
				}
				
				newList.add(si);
			}
			
			sg.setItems(newList);	
		}
   }
   
   /**
    * @param groupOrTakeID takeID for sequence to check is clip
    * @return true if the sequence is a clip 
    */
   public boolean isSequenceItemAClip(int groupOrTakeID)
   {
      for (Iterator<SequenceGroup> i = sequence.values().iterator(); i.hasNext();)
      {
         SequenceGroup sg = i.next();
         // is this a group? guaranteed not a clip
         if(sg.getTakeid() == groupOrTakeID)
         {
            return false;
         }
         
         for (Iterator<SequenceItem> ii = sg.getItems().iterator(); ii.hasNext();)
         {
            SequenceItem si = ii.next();
            if(si.getTakeid() == groupOrTakeID)
            {
               if(si.getIsClip() == 1)
               {
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
      }
      return false;
   }
}
