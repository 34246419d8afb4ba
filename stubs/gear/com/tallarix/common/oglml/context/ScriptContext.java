/* Stand-in for the gear host: the context the host gives a panel's scripts. */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.IMustBeClosed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptContext implements IStyledElementContext
{
	private final List<IMustBeClosed> toCleanUp = new CopyOnWriteArrayList<>();

	@Override
	public void addElementToCleanUp(IMustBeClosed element)
	{
		toCleanUp.add(element);
	}

	/** Run when the panel goes: closes everything its scripts registered. */
	public void cleanUp()
	{
		for (IMustBeClosed element : toCleanUp)
		{
			element.close();
		}
		toCleanUp.clear();
	}
}
