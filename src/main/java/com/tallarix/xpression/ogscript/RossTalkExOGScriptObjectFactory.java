/*
 * Supplies the "rosstalkex" global for scripts: its command templates from a bundled XML resource
 * and a new RossTalkExOGScriptObject bound to the requesting context; any other name gets null
 * from both methods.
 */
package com.tallarix.xpression.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleTemplateReader;

public class RossTalkExOGScriptObjectFactory implements IOGScriptObjectFactory
{
	public static final String OBJECT_NAME = "rosstalkex";

	@Override
	public Object getGlobalScriptTemplates(String name, IStyledElementContext context)
	{
		Object result=null;
		if(OBJECT_NAME.equals(name))
		{
			// The XML is loaded as a resource found next to this class.
			result=new SimpleTemplateReader().readChoices(RossTalkExOGScriptObjectFactory.class.getResource("RossTalkExServiceCommands.xml"));
		}
		return result;
	}

	@Override
	public Object createGlobalObject(String name, IStyledElementContext context)
	{
		// Each call makes a fresh object, so each context has its own wrapper cache.
		if(OBJECT_NAME.equals(name))
			return new RossTalkExOGScriptObject(context);
		return null;
	}

}
