/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.ScriptableObject;

/** A scope for running script callbacks in a context. */
public class SimpleSubScope extends ScriptableObject
{
	private final IStyledElementContext context;

	public SimpleSubScope(IStyledElementContext context)
	{
		this.context = context;
	}

	@Override
	public String getClassName()
	{
		return "SimpleSubScope";
	}
}
