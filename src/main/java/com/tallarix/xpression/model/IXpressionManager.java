/*
 * Looks up an XPression instance from a name and an id.
 */
package com.tallarix.xpression.model;

public interface IXpressionManager
{
	public IXPression getXPression(String name, String id);
}
