package org.mule.munit.remote.path;

import java.util.Set;

public class ApplicationPathCounter {

  private Set<String> flowPaths;
  private Set<String> subFlowPaths;
  private Set<String> batchPaths;

  private Boolean executed = false;

  public Set<String> getFlowPaths()
  {
    this.validateState();
    return this.flowPaths;
  }

  public Set<String> getSubFlowPaths()
  {
    this.validateState();
    return this.subFlowPaths;
  }

  public Set<String> getBatchPaths()
  {
    this.validateState();
    return this.batchPaths;
  }

  /**
   * Each getter throws IllegalStateException while executed is false, so no path set is returned
   * before a count has run.
   */
  private void validateState()
  {
    if(false == this.executed)
    {
      throw new IllegalStateException("No count has been executed");
    }
  }
}
