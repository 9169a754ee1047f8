/*
 * Computes an application's flow, sub-flow and batch paths on demand by handing the resource list
 * and directory to an ApplicationPathCounter. The first call to any of the three getters triggers
 * the only count. Later calls reuse that counter, so the paths are not recomputed even if the
 * files change afterwards.
 */
package org.mule.munit.remote.path;

import java.io.File;
import java.util.Set;

public class ApplicationPathBuilder {

  public static final String COBERTURA_PORT_PROPERTY = "cobertura.port";

  private static final String MULE_DEBUG_ENABLE_PROPERTY = "mule.debug.enable";
  private static final String MULE_DEBUG_SUSPEND_PROPERTY = "mule.debug.suspend";
  private static final String MULE_DEBUG_PORT_PROPERTY = "mule.debug.port";

  private String resources;
  /**
   * Set at the start of buildApplicationPaths, so each builder runs the count at most once.
   */
  private Boolean executed = false;

  private ApplicationPathCounter pathCounter;

  private File appDir;

  public ApplicationPathBuilder(String resources, File appDir)
  {
    this.resources = resources;
    this.appDir = appDir;
  }

  public String getResources()
  {
    return this.resources;
  }

  public Set<String> getFlowPaths()
  {
    if(false == this.executed)
    {
      this.buildApplicationPaths();
    }

    return this.pathCounter.getFlowPaths();
  }

  public Set<String> getSubFlowPaths()
  {
    if(false == this.executed)
    {
      this.buildApplicationPaths();
    }

    return this.pathCounter.getSubFlowPaths();
  }

  public Set<String> getBatchPaths()
  {
    if(false == this.executed)
    {
      this.buildApplicationPaths();
    }

    return this.pathCounter.getBatchPaths();
  }

  private void buildApplicationPaths()
  {
    this.executed = true;

    //Pause current JVM debugging properties and coverage properties
    final String originalCoveragePort = System.clearProperty(COBERTURA_PORT_PROPERTY);
    final String originalDebugEnable = System.clearProperty(MULE_DEBUG_ENABLE_PROPERTY);
    final String originalDebugSuspend = System.clearProperty(MULE_DEBUG_SUSPEND_PROPERTY);
    final String originalDebugPort = System.clearProperty(MULE_DEBUG_PORT_PROPERTY);

    // The count runs while the four properties are removed from the JVM-wide system properties, so
    // other threads also see them as absent during this time.
    this.pathCounter = new ApplicationPathCounter();
    this.pathCounter.count(this.resources, this.appDir);

    //Restore the paused properties
    if (null != originalCoveragePort) System.setProperty(COBERTURA_PORT_PROPERTY, originalCoveragePort);

    // clearProperty returned null for a property that was not set, so only properties that existed
    // are put back and absent ones stay absent.
    if (null != originalDebugEnable) System.setProperty(MULE_DEBUG_ENABLE_PROPERTY, originalDebugEnable);

    if (null != originalDebugSuspend) System.setProperty(MULE_DEBUG_SUSPEND_PROPERTY, originalDebugSuspend);

    if (null != originalDebugPort) System.setProperty(MULE_DEBUG_PORT_PROPERTY, originalDebugPort);
  }
}
