/*
 * Keeps materials in memory keyed by numeric id and resolves names by id or ids by name. Callers
 * fill the map with addMaterial, query it, and empty it with clearMaterials.
 */
package com.tallarix.xpression.managers;

import com.tallarix.xpression.model.XpressionMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class MaterialManager
 */
public class MaterialManager {

	/**
	 * The key is the id passed to addMaterial, so adding an existing id overwrites the earlier
	 * material.
	 */
	private Map<Integer, XpressionMaterial> materials = new HashMap<Integer, XpressionMaterial>();
	
	public void clearMaterials() {
		this.materials.clear();
	}
	
	public Map<Integer, String> getMaterialNames() {
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		
		for (Integer key : materials.keySet()) {
			returnVal.put(key, materials.get(key).getName());
		}
		
		return returnVal;
	}

	/**
	 * Result keys are sort positions, not material ids: "beta","Alpha" come back as
	 * 0→"Alpha",1→"beta", and duplicate names each get their own position.
	 */
	public Map<Integer, String> getSortedMaterialNames() {
		List<String> names = new ArrayList<String>();
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		for (Integer key : materials.keySet()) {
			names.add(materials.get(key).getName());
		}
		
		names.sort(String::compareToIgnoreCase);
		
		int i = 0;
		for (String name: names ) {
			returnVal.put(i, name);
			i++;
		}
		return returnVal;
	}
	
	public void addMaterial(int id, String guid, int locked, int visible, int folderid, String name) {
		
		materials.put(id, new XpressionMaterial(guid, id,  locked,  visible,  folderid,  name));
		
	}

	public String getMaterialWithID(Integer matid) {
		if (this.materials.containsKey(matid)) {
			return this.materials.get(matid).getName();
		}
		
		return null;
		
	}

	/**
	 * Case-sensitive exact match. Returns the first matching key in hash map iteration order, or
	 * -1 when nothing matches.
	 */
	public Integer getMaterialIDFor(String value) {
		for (Integer matid : this.materials.keySet()) {
			if (this.materials.get(matid).getName().equals(value)) {
				return matid;
			}
		}
		return -1;
	}
}
