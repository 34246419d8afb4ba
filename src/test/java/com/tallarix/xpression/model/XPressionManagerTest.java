/*
 * Checks that XPressionManager instances answer lookups through one default manager that is set
 * statically, and that replacing that default closes the old one when it can be closed.
 */
package com.tallarix.xpression.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.common.util.IMustBeClosed;

import org.junit.jupiter.api.Test;

class XPressionManagerTest
{
	/** A caller's manager that can be closed. */
	private static class ClosableManager implements IXpressionManager, IMustBeClosed
	{
		int closed;
		/**
		 * A lambda can serve as IXPression, so that interface has one abstract method;
		 * getXPression returns this instance only for the name "main".
		 */
		final IXPression instance = () -> false;

		@Override
		public IXPression getXPression(String name, String id)
		{
			return "main".equals(name) ? instance : null;
		}

		@Override
		public void close()
		{
			closed++;
		}
	}

	@Test
	void delegatesToTheDefaultAndClosesAReplacedOne()
	{
		XPressionManager manager = new XPressionManager();
		XPressionManager.setDefault(null);
		// With no default set, a lookup gives null.
		assertNull(manager.getXPression("main", "1"));

		ClosableManager first = new ClosableManager();
		XPressionManager.setDefault(first);
		assertSame(first.instance, manager.getXPression("main", "1"));
		// Setting the same default again does not close it.
		XPressionManager.setDefault(first);
		assertEquals(0, first.closed);

		ClosableManager second = new ClosableManager();
		XPressionManager.setDefault(second);
		assertEquals(1, first.closed);
		assertSame(second, XPressionManager.getDefault());
		// Clearing the default also closes the one it replaces.
		XPressionManager.setDefault(null);
		assertEquals(1, second.closed);
	}
}
