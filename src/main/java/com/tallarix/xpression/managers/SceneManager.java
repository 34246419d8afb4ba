/*
 * Keeps scenes in memory keyed by uid and resolves names by key or keys by name. getScenes hands
 * out the live map rather than a copy.
 */
package com.tallarix.xpression.managers;

import com.tallarix.xpression.model.Scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class SceneManager
 */
public class SceneManager {

	/**
	 * The key is uid, not sceneid, so getSceneWithID expects a uid. Adding a scene with an
	 * existing uid leaves only the later scene.
	 */
	private Map<Integer, Scene> scenes = new HashMap<Integer, Scene>();
	
	public void clearScenes() {
		this.scenes.clear();
	}
	
	public Map<Integer, String> getSceneNames() {
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		
		for (Integer key : scenes.keySet()) {
			returnVal.put(key, scenes.get(key).getName());
		}
		
		return returnVal;
	}

	public Map<Integer, Scene> getScenes() {
		return scenes;
	}

	/**
	 * Result keys are positions 0..n-1 after a case-insensitive sort and are unrelated to uid.
	 */
	public Map<Integer, String> getSortedSceneNames() {
		List<String> names = new ArrayList<String>();
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		for (Integer key : scenes.keySet()) {
			names.add(scenes.get(key).getName());
		}
		
		names.sort(String::compareToIgnoreCase);
		
		int i = 0;
		for (String name: names ) {
			returnVal.put(i, name);
			i++;
		}
		return returnVal;
	}
	
	public void addScene(int sceneid, int uid, String name, int width, int height) {
		
		scenes.put(uid, new Scene(sceneid,  uid,  name,  width,  height));
		
	}

	public String getSceneWithID(Integer sceneid) {
		if (this.scenes.containsKey(sceneid)) {
			return this.scenes.get(sceneid).getName();
		}
		
		return null;
		
	}

	/**
	 * Returns the first exact, case-sensitive match in map iteration order, or -1 if none matches.
	 */
	public Integer getSceneIDFor(String name) {
		for (Integer sceneid : this.scenes.keySet()) {
			if (this.scenes.get(sceneid).getName().equals(name)) {
				return sceneid;
			}
		}
		return -1;
	}
}
