/*
 * Collects flow descriptions in insertion order; the getter returns the live list, and null flows
 * passed to the add method are dropped.
 */
package org.mule.tools.automationtestcoverage.model;

import java.util.LinkedList;
import java.util.List;

public class MuleFlowInfo {

	private List<FlowInfo> flows;
	
	public MuleFlowInfo() {
		flows = new LinkedList<FlowInfo>();
	}

	public List<FlowInfo> getFlows() {
		return flows;
	}
	
	public void addFlowInfo(FlowInfo flowInfo){
		if (flowInfo != null){
			this.flows.add(flowInfo);
		}
	}
}
