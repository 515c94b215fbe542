package com.LorneNex.wishtalk;

import java.util.Comparator;
import java.util.List;

final class RecentsComparator implements Comparator
{
	final CommonGui commonGui;

	RecentsComparator(CommonGui gui)
	{
		commonGui = gui;
	}

	/**
	 * Sorts in descending order by element 4 parsed as an int. Unparsable values count as 0.
	 */
	public final int compare(Object lhs, Object rhs)
	{
		List l1 = (List)lhs;
		List l2 = (List)rhs;
		int i1 = CommonGui.parseIntOrDefault((String)l1.get(4), 0);
		int i2 = CommonGui.parseIntOrDefault((String)l2.get(4), 0);
		return i2 - i1;
	}
}
