/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.IMustBeClosed;

/** The context a panel script runs in. */
public interface IStyledElementContext
{
	/** The element is closed when the context is cleaned up. */
	void addElementToCleanUp(IMustBeClosed element);
}
