/*
 * Test kinds; createExecution sends the constant's name, here only MUNIT.
 */
package org.mule.munit.remote.tools.client.BAT.model.request;

public enum TestType {
  MUNIT
}
