/*
 * Holds one process-wide default IXpressionManager in a static field; getXPression on any instance
 * forwards to that default, so results follow whatever setDefault installed last.
 */
package com.tallarix.xpression.model;

import com.tallarix.common.util.IMustBeClosed;

public class XPressionManager implements IXpressionManager
{
	private static IXpressionManager single;

	public static IXpressionManager getDefault()
	{
		return single;
	}
	public static void setDefault(IXpressionManager m)
	{

		// A different manager replaces the old one, which is then closed if it is IMustBeClosed;
		// setting the same manager again leaves it open.
		if(m!=single)
		{
			IXpressionManager old = single;
			single=m;
			if(old!=null && old instanceof IMustBeClosed)
			{
				((IMustBeClosed)old).close();
			}
		}
	}

	protected XPressionManager(){}

	@Override
	public IXPression  getXPression(String xpressionName, String xpressionID )
	{
		// With no default set, lookups return null.
		IXpressionManager single = getDefault();
		return single==null?null:single.getXPression(xpressionName,xpressionID);
	}
}
