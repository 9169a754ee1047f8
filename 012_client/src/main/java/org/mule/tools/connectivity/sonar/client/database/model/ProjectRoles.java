/*
 * Per-project permissions, each paired with the role string stored in user_roles beside the
 * project's resource id.
 */
package org.mule.tools.connectivity.sonar.client.database.model;

public enum ProjectRoles {

	BROWSE ("user"), ADMINISTER ("admin"),ADMINISTER_ISSUES("issueadmin"), SEE_SOURCE_CODE("codeviewer");
	
	public String sqlname;
	
	ProjectRoles(String sqlname){
		this.sqlname=sqlname;
	}
}
