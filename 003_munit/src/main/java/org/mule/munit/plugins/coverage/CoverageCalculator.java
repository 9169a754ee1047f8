package org.mule.munit.plugins.coverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Computes coverage percentages for the whole application and per container from the covered path
 * set and the known paths of flows, sub-flows and batch jobs.
 */
public class CoverageCalculator {

    private transient Log log = LogFactory.getLog(getClass());

    private Set<String> coveredPaths;
    private Set<String> flows;
    private Set<String> subFlows;
    private Set<String> batches;

    /**
     * Per-container tally. coveredMp never exceeds totalMp, because it is raised only for a path
     * that also raised totalMp.
     */
    private static class Count {
        int totalMp;
        int coveredMp;
    }

    public static class CoverageResult {

        private final Double coverage;
        private final Map<String, Double> containersCoverage;

        public CoverageResult(Double coverage, Map<String, Double> containersCoverage) {
            this.coverage = coverage;
            this.containersCoverage = containersCoverage;
        }

        public Double getCoverage() {
            return coverage;
        }

        public Map<String, Double> getContainersCoverage() {
            return containersCoverage;
        }
    }

    /**
     * Responsible of Coverage calculations based on Coverage Data with the different
     * paths per container Classification.
     *
     * Container classification:
     *    - Flows
     *    - SubFlows
     *    - Batch Jobs
     *
     * @param coveredPaths all covered MessageProcessor paths
     * @param flows The paths that belong to Flows
     * @param subFlows The paths that belong to subFlows
     * @param batches The paths that belong to batchJobs
     */
    public CoverageCalculator(Set<String> coveredPaths, Set<String> flows, Set<String> subFlows, Set<String> batches) {
        this.coveredPaths = coveredPaths;
        this.flows = flows;
        this.subFlows = subFlows;
        this.batches = batches;

        // Must run here, before calculate. It adds to the coveredPaths set passed in, so the
        // caller's set grows as well.
        countParentAsCovered();
    }

    /**
     * Calculates the coverage results
     * @return CoverageResult containing all coverage results
     */
    public CoverageResult calculate() {
        // map that contains covered and total mps per container (flows, batches, subflows)
        Map<String, Count> pathPerFlow = new HashMap<String, Count>();
        // count mps per flow
        countFlowPaths(pathPerFlow);
        //count mps per subflows
        countSubFlowPaths(pathPerFlow);
        //count mps per batch
        countBatchPaths(pathPerFlow);

        //total mps for coverage calculations
        int totalPathCount = flows.size() + subFlows.size() + batches.size();
        // coverage calculated for whole application
        Double contextCoverage = percentage(coveredPaths.size(), totalPathCount);
        // coverage calculated per container
        Map<String, Double> containersCoverage = new HashMap<String, Double>();
        // Example: a container with 3 of its 4 paths covered gets 75.0.
        for (Map.Entry<String, Count> count : pathPerFlow.entrySet()) {
            containersCoverage.put(count.getKey(), percentage(count.getValue().coveredMp, count.getValue().totalMp));
        }

        log.debug("Coverage Calculations --> Covered Paths: " + coveredPaths.size() + " - Total Paths: " + totalPathCount + " - Context Coverage: " + contextCoverage);

        return new CoverageResult(contextCoverage, containersCoverage);
    }

    /**
     * Counts all Mp per flow
     * @param pathPerFlow initial map holding all covered and total mps
     */
    private void countFlowPaths(Map<String, Count> pathPerFlow) {
        List<String> tokens = new ArrayList<String>();
        // Flow paths are grouped by the text before "/processors".
        tokens.add("/" + PathBuilder.PROCESSORS_TOKEN);
        for (String path : flows) {
            countPath(path, pathPerFlow, tokens);
        }
    }

    /**
     * Counts all Mp per subFlow
     * @param pathPerFlow initial map holding all covered and total mps
     */
    private void countSubFlowPaths(Map<String, Count> pathPerFlow) {
        List<String> tokens = new ArrayList<String>();
        tokens.add("/" + PathBuilder.SUB_PROCESSORS_TOKEN);
        for (String path : subFlows) {
            countPath(path, pathPerFlow, tokens);
        }
    }
    /**
     * Counts all Mp per Batch
     * @param pathPerFlow initial map holding all covered and total mps
     */
    private void countBatchPaths(Map<String, Count> pathPerFlow) {
        // A batch path is grouped by the first of these markers it contains, tried in this order.
        List<String> tokens = new ArrayList<String>();
        tokens.add("/" + PathBuilder.BATCH_INPUT_TOKEN);
        tokens.add("/" + PathBuilder.BATCH_PROCESS_RECORD_TOKEN);
        tokens.add("/" + PathBuilder.BATCH_ON_COMPLETE_TOKEN);
        for (String path : batches) {
            countPath(path, pathPerFlow, tokens);
        }
    }

    /**
     * Count paths per container
     * @param path
     * @param pathPerFlow
     * @param tokenFlags
     */
    private void countPath(String path, Map<String, Count> pathPerFlow, List<String> tokenFlags) {
        // flow name (sub-flow, batch-job or flow)
        String containerName = buildContainerName(path, tokenFlags);
        // create container entry
        if (!pathPerFlow.containsKey(containerName)) {
            pathPerFlow.put(containerName, new Count());
        }
        // total mp +1
        Count count = pathPerFlow.get(containerName);
        // Every path in the set counts toward its container, whether covered or not.
        count.totalMp ++;
        // if covered: covered mp +1
        if (coveredPaths.contains(path)) {
            count.coveredMp ++;
        }
    }

    /**
     * Builds the containers names
     * @param path
     * @param tokenFlags
     * @return the flow name
     */
    private String buildContainerName(String path, List<String> tokenFlags) {
        String containerName = null;
        for (String tokenFlag : tokenFlags) {
            try {
                // indexOf returns -1 for a missing token, and substring(0, -1) then throws, which
                // moves on to the next token. Tokens are tried in list order and the first one
                // present wins. Example: "/main/processors/0" with "/processors" gives "/main".
                containerName = path.substring(0, path.indexOf(tokenFlag));
            } catch (IndexOutOfBoundsException e) {
                continue;
            }
            break;
        }
        // Null when no token occurs in the path. The count then goes under a null key, which
        // HashMap accepts.
        return containerName;
    }

    /**
     * Calculates percentages
     * @param part
     * @param total
     * @return percentage value
     */
    private double percentage(int part, int total) {
        // An empty total gives 0 rather than NaN or Infinity, so a container or application with
        // no paths reports 0%.
        if (total != 0) {
            // The 100.00 literal forces floating-point division. Example: part 1, total 3 gives
            // 33.333...
            return (part * 100.00)/total;
        }
        return 0D;
    }

    /**
     * Marks the parent message processors of covered paths as covered
     */
    private void countParentAsCovered() {
        Set<String> coveredParentPaths = new HashSet<String>();
        // Parents go into a separate set because adding to coveredPaths while iterating it would
        // throw ConcurrentModificationException. Only one level is added: a grandparent is marked
        // only if its direct child was already in the covered set.
        for(String cp : coveredPaths) {
            String parentPath = getParentPath(cp);
            if (StringUtils.isNotBlank(parentPath)) {
                // A parent is marked only if it is a known path of some container.
                if (flows.contains(parentPath) || subFlows.contains(parentPath) || batches.contains(parentPath)) {
                    coveredParentPaths.add(parentPath);
                }
            }
        }
        coveredPaths.addAll(coveredParentPaths);
    }

    /**
     * Returns the path from the parent message processor
     * @param path
     * @return the parent path or empty.
     */
    private String getParentPath(String path) {
        String parentPath = StringUtils.EMPTY;
        if (path.contains(PathBuilder.PROCESSORS_TOKEN)
                || path.contains(PathBuilder.SUB_PROCESSORS_TOKEN)
                || path.contains(PathBuilder.EXCEPTION_TOKEN)) {

            // The leading "/" yields an empty first token. Example: "/main/processors/0/1" gives 5
            // tokens and the parent "/main/processors/0". "/main/processors/0" gives 4 tokens and
            // no parent, as a top-level processor.
            String[] tokens = path.split("/");

            // flow name containing an escaped "/"
            if (path.contains(":\\/")) {
                // An escaped "\/" in the flow name splits into one extra token, so one more token
                // is required.
                if (tokens.length > 5) {
                    parentPath = StringUtils.join(tokens, "/", 0, tokens.length -1);
                }
            } else {
                if (tokens.length > 4) {
                    parentPath = StringUtils.join(tokens, "/", 0, tokens.length -1);
                }
            }
        }
        return parentPath;
    }
}
