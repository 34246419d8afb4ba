package com.tallarix.xpression.model;

/**
 * Interface for XPression Instances
 */

public interface IXPression
{
	/**
	 * Shared prefix for identifiers of XPression instances; callers check isClosed before using an
	 * instance.
	 */
	public static final String ID_PREFIX = "com.tallarix.xpression.";
	public boolean isClosed();
}
