/*
 * Three issue categories; valueOf throws IllegalArgumentException for any other name.
 */
package org.mule.tools.connectivity.sonar.client.rest.model;

public enum ProjectIssueType {
  CODE_SMELL, BUG, VULNERABILITY;
}
