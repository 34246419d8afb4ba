/*
 * Assembles outputs keyed by number, letting name, description and layers be set separately. Each
 * field updater creates the output on first use, so fields can arrive in any order. printOutputs
 * and getOutputs then read the assembled map.
 */
package com.tallarix.xpression.managers;

import com.tallarix.xpression.model.Output;
import com.tallarix.xpression.model.OutputLayer;
import com.tallarix.xpression.utils.IO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class OutputManager
 */
public class OutputManager {

	private Map<Integer, Output> outputs;
	
	/**
	 * Instantiates a new class of this object and initiates the fields
	 */
	public OutputManager() {
		outputs = new HashMap<Integer, Output>();
	}
	
	/**
	 * Stores out as given whether or not the number exists, discarding any fields set earlier
	 * through the other updaters.
	 */
	public void updateOuput(int num, Output out) {
		if (outputs.containsKey(num)) {
			outputs.replace(num, out);
		} else {
			outputs.put(num, out);
		}
	}
	
	public void updateOuputName(int num, String name) {
		if (outputs.containsKey(num)) {
			Output temp = outputs.get(num);
			temp.setName(name);
			outputs.replace(num, temp);
		} else {
			// For an unknown number, starts a placeholder with an empty description and an empty
			// layer list so that later updates have an object to modify.
			outputs.put(num, new Output(num, name, "", new ArrayList<OutputLayer>()));
		}
	}
	
	public void updateOuputDescription(int num, String desc) {
		if (outputs.containsKey(num)) {
			Output temp = outputs.get(num);
			temp.setDescription(desc);
			outputs.replace(num, temp);
		} else {
			outputs.put(num, new Output(num, "", desc, new ArrayList<OutputLayer>()));
		}
	}
	
	public void updateOuputLayers(int num, Collection<OutputLayer> layers) {
		if (outputs.containsKey(num)) {
			Output temp = outputs.get(num);
			temp.setLayers(layers);
			outputs.replace(num, temp);
		} else {
			// The layers collection is stored as given, while name and description start empty.
			outputs.put(num, new Output(num, "", "", layers));
		}
	}
	
	public void clearOutputs() {
		this.outputs.clear();
	}
	
	public void printOutputs() {
		for (Integer key : outputs.keySet()) {
			IO.List("\n=====================================\noutput " + key);
			IO.List("  name: " + outputs.get(key).getName());
			IO.List("  description: " + outputs.get(key).getDescription());
			IO.List("  layers: ");
			// Layers are null when null was passed to updateOuputLayers or inside an Output given
			// to updateOuput, so this check avoids iterating null.
			if (outputs.get(key).getLayers() != null) {
				for (OutputLayer ol : outputs.get(key).getLayers()) {
					IO.List("  layer: " + ol.getLayer() + " scene: " + ol.getSceneName() + " take: " + ol.getTakeid());
				}
			} else {
				IO.List("  LAYERS ARE NULL!");
			}			
		}
	}
	
	public ArrayList<Output> getOutputs() {
		// Copies the values into a new list in map iteration order, so changing the list does not
		// change the manager's map.
		ArrayList<Output> returnOut = new ArrayList<Output>();
		
		for (Integer key : outputs.keySet()) {
			returnOut.add(outputs.get(key));
		}
		return returnOut;
	}
}
