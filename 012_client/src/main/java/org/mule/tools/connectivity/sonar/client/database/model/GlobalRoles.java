/*
 * Global permissions, each paired with the role string stored in the role column of user_roles.
 */
package org.mule.tools.connectivity.sonar.client.database.model;

public enum GlobalRoles {

	PROFILE_ADMIN("profileadmin"),
	ADMIN("admin"),
	SCAN("scan"),
	DRY_RUN_SCAN("dryRunScan"),
	PROVISION_PROJECTS("provisioning"),
	SHARE_DASHBOARDS_AND_FILTERS("shareDashboard");
	
	public String sqlname;
	
	GlobalRoles(String sqlname){
		this.sqlname =sqlname;
	}
	
}
