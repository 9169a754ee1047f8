/*
 * Five issue severities; enum ordinal and compareTo follow the declared order, INFO first.
 */
package org.mule.tools.connectivity.sonar.client.rest.model;

public enum ProjectIssueSeverity {
  INFO, MINOR, MAJOR, CRITICAL, BLOCKER;
}
