/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

/** Gives panel scripts a named global object and the templates of its calls. */
public interface IOGScriptObjectFactory
{
	Object getGlobalScriptTemplates(String name, IStyledElementContext context);

	Object createGlobalObject(String name, IStyledElementContext context);
}
