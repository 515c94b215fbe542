/*
 * Orders recent-entry lists by the integer in element 4, highest first.
 */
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

	public final int compare(Object lhs, Object rhs)
	{
		List lhsEntry = (List)lhs;
		List rhsEntry = (List)rhs;
		// parseIntOrDefault is given 0 as its fallback. Example: ranks 7 and 3 give 3 - 7 = -4, so
		// 7 sorts first.
		int lhsRank = CommonGui.parseIntOrDefault((String)lhsEntry.get(4), 0);
		int rhsRank = CommonGui.parseIntOrDefault((String)rhsEntry.get(4), 0);
		return rhsRank - lhsRank;
	}
}
