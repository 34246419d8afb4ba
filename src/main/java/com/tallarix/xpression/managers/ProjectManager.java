/*
 * Holds project records keyed by id and rebuilds the whole record on every update. getProjects
 * hands callers the map itself, not a copy.
 */
package com.tallarix.xpression.managers;

import com.tallarix.xpression.model.Project;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class ProjectManager
 */
public class ProjectManager {

	private Map<Integer, Project> projects = new HashMap<Integer, Project>();

	/**
	 * Returns null for an unknown id.
	 */
	public Project getProject(int id) {
		return projects.get(id);
	}

	/**
	 * Both branches store a freshly built Project, so every field is overwritten. projID is used
	 * only as the map key and is not passed into Project.
	 */
	public void updateProject(int projID, String name, String path, 
							  int majorVer, int minorVer, int revision, 
							  String description, String author, String company, 
							  String client, String department) {
		
		if (projects.containsKey(projID)) {
			projects.replace(projID, new Project( name, path, majorVer, minorVer, revision, description, author, company, client, department));
		} else {
			projects.put(projID, new Project( name, path, majorVer, minorVer, revision, description, author, company, client, department));
		}
	}
	

	/**
	 * Removes all the current projects from the local map
	 */
	public void clearProjects() {
		projects.clear();
	}
	
	/**
	 * Returns all the projects the manager currently has
	 */
	public Map<Integer, Project> getProjects() {
		return projects;
	}

}
