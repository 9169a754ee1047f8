package org.mule.munit.plugins.coverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleContext;
import org.mule.api.processor.DefaultMessageProcessorPathElement;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorContainer;
import org.mule.config.spring.factories.SubflowMessageProcessorChainFactoryBean;
import org.mule.construct.AbstractFlowConstruct;
import org.mule.construct.AbstractPipeline;
import org.mule.munit.assertion.processors.MunitFlow;
import org.mule.processor.chain.InterceptingChainLifecycleWrapper;
import org.mule.processor.chain.SubflowInterceptingChainLifecycleWrapper;
import org.mule.util.NotificationUtils;

/**
 * Builds the path strings that identify each message processor of flows, sub-flows and batch jobs,
 * and groups or filters such strings by flow name.
 */
public class PathBuilder {

    public static final String PROCESSORS_TOKEN = "processors";
    public static final String SUB_PROCESSORS_TOKEN = "subprocessors";
    public static final String EXCEPTION_TOKEN = "es";
    public static final String BATCH_INPUT_TOKEN = "input";
    public static final String BATCH_PROCESS_RECORD_TOKEN = "process-records";
    public static final String BATCH_ON_COMPLETE_TOKEN = "on-complete";
    private static final String PLACE_HOLDER_CHAR = "\\x00";
    /**
     * An escaped slash inside a flow name, written as a backslash followed by "/".
     */
    private static final String API_KIT_FLOW_ESCAPED_VAR = "\\/";

    private MuleContext context;

    public PathBuilder(MuleContext muleContext) {
        context = muleContext;
    }

    /**
     * builds the flow map paths
     */
    public Map<MessageProcessor, String> buildFlowPathsMap() {
        Map<MessageProcessor, String> pathsMap = new HashMap<MessageProcessor, String>();

        Collection<AbstractPipeline> allFlows = context.getRegistry().lookupObjects(AbstractPipeline.class);
        for (AbstractPipeline flow : allFlows) {
            // exclude munit flows
            if (flow instanceof MunitFlow) { continue; };

            Map<MessageProcessor, String> paths = buildPathsMap(flow);
            // Order matters: global error handler paths are rewritten first, then flow-ref paths
            // into sub-flows are cut back.
            paths = reformatGlobalCatchPaths(paths);
            reformatFlowRefToSubFlowPaths(paths, false);

            pathsMap.putAll(paths);
        }
        return pathsMap;
    }

    /**
     * builds the subflow map paths
     */
    public Map<MessageProcessor, String> buildSubFlowPathsMap() {
        Map<MessageProcessor, String> pathsMap = new HashMap<MessageProcessor, String>();

        Collection<SubflowMessageProcessorChainFactoryBean> allSubFlows =
                             context.getRegistry().lookupObjects(SubflowMessageProcessorChainFactoryBean.class);

        for (Object subFlow : allSubFlows) {
            // The registry entry may be the wrapper itself or its factory bean.
            SubflowInterceptingChainLifecycleWrapper sf =  handleMunitSubFlowFromRegistry(subFlow);
            Map<MessageProcessor, String> paths =  buildPathsMap(sf);
            // Steps run in this order: drop the artificial prefix, cut flow-ref chains at the
            // second sub-flow, then keep only paths with at most one "subprocessors".
            reformatSubFlowsPaths(paths);
            reformatFlowRefToSubFlowPaths(paths, true);
            pathsMap.putAll(filterOutFlowRefInSubFlow2SubFlow(paths));
        }
        return pathsMap;
    }

    /**
     * builds the batch job map paths
     */
    public Map<MessageProcessor, String> buildBatchPathsMap() {
        Map<MessageProcessor, String> pathsMap = new HashMap<MessageProcessor, String>();
        Collection<AbstractFlowConstruct> allBatchs = context.getRegistry().lookupObjects(AbstractFlowConstruct.class);
        for (AbstractFlowConstruct batch : allBatchs) {
            // only MP in Batch Job's scope
            if(!"Batch".equals(batch.getConstructType())) { continue; }
            Map<MessageProcessor, String> paths = buildPathsMap(batch);
            reformatFlowRefToSubFlowPaths(paths, false);
            pathsMap.putAll(paths);
        }
        return pathsMap;
    }

    /**
     * building paths from PipeLine object
     * @param flow
     * @return the paths
     */
    private Map<MessageProcessor, String> buildPathsMap(Object flow) {
        String flowName;
        // Only flow constructs and sub-flow wrappers are expected. Any other type fails with
        // ClassCastException here or at the container cast.
        if (AbstractFlowConstruct.class.isAssignableFrom(flow.getClass())) {
            flowName = ((AbstractFlowConstruct)flow).getName();
        } else {
            flowName = ((SubflowInterceptingChainLifecycleWrapper)flow).getName();
        }
        DefaultMessageProcessorPathElement messageProcessorPathElement = buildMessageProcessorPathElement((MessageProcessorContainer) flow, flowName);
        return filterOutInvalidChoiceMessageProcessors(NotificationUtils.buildPaths(messageProcessorPathElement));
    }

    /**
     * building MessageProcessor Path Element
     * @param flow
     * @param flowName
     * @return the root path element holding the flow's message processors
     */
    private DefaultMessageProcessorPathElement buildMessageProcessorPathElement(MessageProcessorContainer flow, String flowName) {
        // The root has no parent and carries the flow name, so every path built from it begins
        // with that name.
        DefaultMessageProcessorPathElement pipeLinePathElement = new DefaultMessageProcessorPathElement(null, flowName);
        flow.addMessageProcessorPathElements(pipeLinePathElement);
        return pipeLinePathElement;
    }

    /**
     * Building Munit Sub-Flows
     * @param subFlow
     * @return the SubFlowInterceptingChainLifecycleWrapper
     */
    private SubflowInterceptingChainLifecycleWrapper handleMunitSubFlowFromRegistry(Object subFlow) {
        try {
            SubflowInterceptingChainLifecycleWrapper sf;
            if (SubflowInterceptingChainLifecycleWrapper.class.isAssignableFrom(subFlow.getClass())) {
                sf = (SubflowInterceptingChainLifecycleWrapper)subFlow;
            } else {
                sf = (SubflowInterceptingChainLifecycleWrapper)((SubflowMessageProcessorChainFactoryBean) subFlow).getObject();
            }
            return sf;
        } catch (Exception e) {
            // getObject declares a checked exception. It is rethrown unchecked with the cause
            // kept.
            throw new RuntimeException("MUnit Cobertura Plugin, there was an error trying to account for sub-flows.", e);
        }
    }

    /**
     * SubFlows needs to be reformatted as the flow prefix provide by the PipeLinePathElement is not real
     * @param filteredSubFlowPaths
     */
    private void reformatSubFlowsPaths(Map<MessageProcessor, String> filteredSubFlowPaths) {
        for (Map.Entry<MessageProcessor, String> entry : filteredSubFlowPaths.entrySet()) {
            String[] tokens = entry.getValue().split("/");

            List segments = new ArrayList<String>(Arrays.asList(tokens));

            // The two removals drop the empty token from the leading "/" and then the first name.
            // Example: "/x/sf/subprocessors/0" becomes "/sf/subprocessors/0". A path with fewer
            // than two tokens throws IndexOutOfBoundsException.
            segments.remove(0);
            segments.remove(0);

            String realPath = "/" + StringUtils.join(segments, "/");
            entry.setValue(realPath);
        }
    }

    /**
     * Reformat FlowRef to SubFlowRef paths
     * @param paths map
     */
    private void reformatFlowRefToSubFlowPaths(Map<MessageProcessor, String> paths, boolean subFlowPaths) {
        // setValue on an entry is not a structural change, so values can be updated while
        // iterating.
        for (Map.Entry<MessageProcessor, String> entry : paths.entrySet()) {
            String path = entry.getValue();
            List<String> segments = new ArrayList<String>(Arrays.asList(path.split("/")));
            if (segments.contains(SUB_PROCESSORS_TOKEN) && !subFlowPaths) {
                // Cuts the path before "subprocessors", folding every processor reached through a
                // flow-ref into the flow-ref's own path. Example:
                // "/main/processors/2/subprocessors/0" becomes "/main/processors/2".
                String realPath = StringUtils.join(segments.subList(0, segments.indexOf(SUB_PROCESSORS_TOKEN)), "/");
                entry.setValue(realPath);
            } else if (segments.contains(SUB_PROCESSORS_TOKEN) && subFlowPaths) {
                // A sub-flow path keeps its own first "subprocessors". Only a second one, from a
                // flow-ref to another sub-flow, triggers the cut. Example:
                // "/sf/subprocessors/1/subprocessors/0" becomes "/sf/subprocessors/1".
                int idxOfSecond = getSubProcessorsSecondAppearanceIdx(segments);
                if (idxOfSecond != -1) {
                    String realPath = StringUtils.join(segments.subList(0, idxOfSecond), "/");
                    entry.setValue(realPath);
                }
            }
        }
    }

    /**
     * Gets the subprocessors index second appearance
     * @param segments
     * @return the index
     */
    private int getSubProcessorsSecondAppearanceIdx(List<String> segments) {
        // Stays -1 when "subprocessors" occurs fewer than twice as a whole segment.
        int idxOfSecond = -1;
        if (Collections.frequency(segments, SUB_PROCESSORS_TOKEN) >= 2) {
            boolean firstPassed = false;
            int i = 0;
            for (String s : segments) {
                if (s.equals(SUB_PROCESSORS_TOKEN)) {
                    if (firstPassed) {
                        idxOfSecond = i;
                        break;
                    }
                    firstPassed = true;
                }
                i++;
            }
        }
        return idxOfSecond;
    }

    /**
     * Removing flow-refs in subflows that were made to subflow
     * @param subFlowPaths
     * @return the filtered out paths
     */
    private Map<MessageProcessor, String> filterOutFlowRefInSubFlow2SubFlow(Map<MessageProcessor, String> subFlowPaths) {
        Map<MessageProcessor, String> filteredPaths = new HashMap<MessageProcessor, String>();
        for (MessageProcessor k : subFlowPaths.keySet()) {
            String path = subFlowPaths.get(k);
            // countMatches counts substrings, so a name containing "subprocessors" also counts
            // toward the limit.
            if(StringUtils.countMatches(path, SUB_PROCESSORS_TOKEN) <= 1) {
                filteredPaths.put(k, path);
            }
        }
        return filteredPaths;
    }

    /**
     * Removing inner iterating chains that have no name
     * @param messageProcessors
     */
    private Map<MessageProcessor, String> filterOutInvalidChoiceMessageProcessors(Map<MessageProcessor, String> messageProcessors) {
        Map<MessageProcessor, String> mpMap = new HashMap<MessageProcessor, String>();
        for (Map.Entry<MessageProcessor, String> mp : messageProcessors.entrySet()) {
            MessageProcessor actualMp = mp.getKey();
            if (InterceptingChainLifecycleWrapper.class.isAssignableFrom(actualMp.getClass())) {
                String chainName = ((InterceptingChainLifecycleWrapper)actualMp).getName();
                // Only chains with exactly this name are dropped. Other chains and all non-chain
                // processors are kept.
                if (!chainName.equals("(inner iterating chain) of null")) {
                    mpMap.put(actualMp, mp.getValue());
                }
            } else {
                mpMap.put(actualMp, mp.getValue());
            }
        }
        return mpMap;
    }

    /**
     * Reformats the Global Error Handler to MP
     * @param messageProcessors
     * @return the reformatted paths
     */
    private Map<MessageProcessor, String> reformatGlobalCatchPaths(Map<MessageProcessor, String> messageProcessors) {
        Map<MessageProcessor, String> mpMap = new HashMap<MessageProcessor, String>();
        for (Map.Entry<MessageProcessor, String> mp : messageProcessors.entrySet()) {
            List<String> segments = Arrays.asList(mp.getValue().split("/"));

            /**
             * If we have at least 4 segments and in fourth position we have an error handler.
             */
            if (segments.size() > 3 && (EXCEPTION_TOKEN.equals(segments.get(3)))) {
                // Example: "/main/handler/es/0" becomes "/handler/es/0". The flow name is dropped
                // and the path is rooted at the segment before "es".
                String reformattedPath = "/" + StringUtils.join(segments.subList(2, segments.size()), "/");
                mpMap.put(mp.getKey(), reformattedPath);
            } else {
                mpMap.put(mp.getKey(), mp.getValue());
            }
        }
        return mpMap;
    }

    /**
     * Groups paths by flow name. Flow names may contain an escaped "/" ("\/"); it is
     * replaced by the marker "\x00" while splitting the path, and turned back into "/"
     * in the resulting flow name.
     *
     * @param paths set of raw paths to be build
     * @return a map containing flow name as a key and a list of paths per flow
     */
    public static Map<String, List<String>> buildFlowPathsMap(Set<String> paths) {
        Map<String, List<String>> flowsMap = new HashMap<String, List<String>>();
        for(String p : paths) {
            String path = p;
            // Escaped slashes are masked first so they do not split the flow name. The stored
            // paths keep their original text.
            if (path.contains(API_KIT_FLOW_ESCAPED_VAR)) {
                path = path.replace(API_KIT_FLOW_ESCAPED_VAR, PLACE_HOLDER_CHAR);
            }
            // Index 1 holds the flow name because of the leading "/". Example:
            // "/get:\/users/processors/0" is grouped under "get:/users". A path without a second
            // segment throws ArrayIndexOutOfBoundsException.
            String flowName = path.split("/")[1].replace(PLACE_HOLDER_CHAR, "/");
            if (flowsMap.containsKey(flowName)) {
                flowsMap.get(flowName).add(p);
            } else {
                List<String> pathList = new ArrayList<String>();
                pathList.add(p);

                flowsMap.put(flowName, pathList);
            }
        }
        return flowsMap;
    }

    /**
     * Filtering paths from a set of paths
     *
     * @param paths set rawPath
     * @param flowNamesToFilter set rawPaths to filter
     * @return the new filtering paths
     */
    public static Set<String> filterPaths(Set<String> paths, Set<String> flowNamesToFilter) {
        Set<String> filteredPaths = new HashSet<String>();
        for (String path : paths) {
            // The name is the second segment, with escaped slashes masked as in buildFlowPathsMap.
            String flowName = path.replace(API_KIT_FLOW_ESCAPED_VAR, PLACE_HOLDER_CHAR).split("/")[1].replace(PLACE_HOLDER_CHAR, "/");
            if (!flowNamesToFilter.contains(flowName)) {
                filteredPaths.add(path);
            }
        }
        return  filteredPaths;
    }
}
