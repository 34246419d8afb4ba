/*
 * Holds one project's name, path, version and descriptive text, all set once by the constructor
 * and only read back through getters, since the class has no setters.
 */
package com.tallarix.xpression.model;

/**
 *
 * Represents one project open in XPression
 */
public class Project
{
	private String name;
	private String path;
	/**
	 * The version is kept as three separate numbers, major, minor and revision; nothing here joins
	 * them into one string or checks their range.
	 */
	private int majorVer;
	private int minorVer;
	private int revision;
	private String description;
	private String author;
	private String company;
	private String client;
	private String department;

	public Project(String name, String path, int majorVer, int minorVer, int revision, String description, String author, String company, String client, String department)
	{
		this.name = name;
		this.path = path;
		this.majorVer = majorVer;
		this.minorVer = minorVer;
		this.revision = revision;
		this.description = description;
		this.author = author;
		this.company = company;
		this.client = client;
		this.department = department;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public int getMajorVer()
	{
		return majorVer;
	}

	public int getMinorVer()
	{
		return minorVer;
	}

	public int getRevision()
	{
		return revision;
	}

	public String getDescription()
	{
		return description;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getCompany()
	{
		return company;
	}

	public String getClient()
	{
		return client;
	}

	public String getDepartment()
	{
		return department;
	}
}
