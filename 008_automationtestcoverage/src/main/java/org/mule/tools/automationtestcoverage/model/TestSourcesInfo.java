/*
 * Accumulates test source entries in insertion order; null entries passed to the add method are
 * ignored, and the getter hands back the same mutable list.
 */
package org.mule.tools.automationtestcoverage.model;

import java.util.LinkedList;
import java.util.List;

public class TestSourcesInfo {

	private List<TestSourceItemInfo> items;

	public TestSourcesInfo() {
		items = new LinkedList<TestSourceItemInfo>();
	}

	public List<TestSourceItemInfo> getItems() {
		return items;
	}

	public void addTestSourceItemInfo(TestSourceItemInfo testSourceItemInfo) {
		if (testSourceItemInfo != null) {
			this.items.add(testSourceItemInfo);
		}
	}

}
