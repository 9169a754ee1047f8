/*
 * Keeps the connector's processor descriptions in insertion order in a mutable list that the
 * getter exposes directly, and the add method silently skips null entries.
 */
package org.mule.tools.automationtestcoverage.model;

import java.util.LinkedList;
import java.util.List;

public class ConnectorInfo {

	private List<ConnectorProcessorInfo> connectorOperationsInfo;

	public ConnectorInfo() {
		connectorOperationsInfo = new LinkedList<ConnectorProcessorInfo>();
	}

	public List<ConnectorProcessorInfo> getConnectorOperationsInfo() {
		return connectorOperationsInfo;
	}

	public void addConnectorOperationInfo(
			ConnectorProcessorInfo connectorOperationInfo) {
		if (connectorOperationInfo != null) {
			this.connectorOperationsInfo.add(connectorOperationInfo);
		}
	}

}
