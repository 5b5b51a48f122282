package com.tortenex.server.util.timing;

import com.tortenex.logging.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * This class encapsulates profiling results.
 *
 */
class TimingStatisticsImpl implements TimingStatistics {

    /**
     * Class constants.
     */
    private static String CLASS = TimingStatisticsImpl.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    /**
     * This {@link HashMap} collects all {@link TimingCategory} objects into one place so that it is possible to address them by
     * the name of the category being profiled.
     */
    private HashMap<String, TimingCategory> m_categories;

    /**
     * This is a {@link HashMap} that collects profiling stats nodes for each thread, effectively creating a forest (set of trees)
     * of nodes. Each root node is identified by the id of a thread.
     */
    private HashMap<Long, TimingNode> m_rootNodesMap;

    /**
     * Current nodes map keeps references to thread specific nodes so that in case when there are multiple fragments coming in
     * for the same thread it is no need to re-traverse the whole structure of nodes. Instead it is possible to re-start from the
     * place where the last fragment has finished.
     */
    private HashMap<Long, TimingNode> m_currentNodesMap;

    private HashMap<Long, String> m_threadNamesMap;

    private long m_thresholdMillis;

    TimingStatisticsImpl(long thresholdMillis) {
        m_thresholdMillis = thresholdMillis;
        m_categories = new HashMap<String, TimingCategory>();
        m_rootNodesMap = new HashMap<Long, TimingNode>();
        m_currentNodesMap = new HashMap<Long, TimingNode>();
        m_threadNamesMap = new HashMap<Long, String>();
    }

    /**
     * This method adds a new profiling fragment to the profiling results.
     *
     * @param threadNamesMap the names of the profiled threads, by thread id
     * @param threadEventsMap the timing events of the profiled threads, by thread id
     */
    /* package-private */void addEvents(HashMap<Long, String> threadNamesMap,
                                        HashMap<Long, List<TimingEvent>> threadEventsMap) {
        // Each thread id in the names map also has an event list, because both maps gain a
        // thread's entry together on its first event.
        Iterator<Map.Entry<Long, String>> threadIterator = threadNamesMap.entrySet().iterator();
        while (threadIterator.hasNext()) {
            Map.Entry<Long, String> threadIdNamePair = threadIterator.next();
            Long threadId = threadIdNamePair.getKey();
            String threadName = threadIdNamePair.getValue();
            // The first name seen for a thread id is kept.
            if (!m_threadNamesMap.containsKey(threadId)) {
                m_threadNamesMap.put(threadId, threadName);
            }

            List<TimingEvent> threadEvents = threadEventsMap.get(threadId);
            addEvents(threadId, threadName, threadEvents);
        }
    }

    /**
     * Adds the timing events of one thread to the timing tree of that thread.
     *
     * @return the root node of the thread
     */
    private TimingNode addEvents(Long threadId, String threadName, List<TimingEvent> timingEvents) {
        TimingNode rootNode = m_rootNodesMap.get(threadId);
        if (rootNode == null) {
            rootNode = new TimingNode();
            m_rootNodesMap.put(threadId, rootNode);
        }
        // Resumes at the block left open by the previous fragment, or at the root for a new
        // thread.
        TimingNode currentNode = m_currentNodesMap.get(threadId);
        if (currentNode == null) {
            currentNode = rootNode;
        }

        for (TimingEvent event : timingEvents) {
            // Only the innermost open block can be closed. An END naming an outer block falls to
            // the else branch and is ignored.
            if (currentNode.tryEnd(event)) {
                // Add to accumulator for its name
                TimingNode closedTimingNode = currentNode;

                // Current node goes one level up
                currentNode = currentNode.getParent();

                // Either add to accumulate or remove from the tree according to
                // the threshold
                long nodeTime = closedTimingNode.getTimeMillis();
                // Children close before their parent, so they are already counted even if the
                // parent is removed here. With threshold 5, a 4,999,999 ns block reads 4 ms and is
                // removed. With the default -1, nothing is removed.
                if (nodeTime < m_thresholdMillis) {
                    // currentNode is now the closed node's parent, never null, because every block
                    // node is added under one.
                    currentNode.remove(closedTimingNode);
                } else {
                    TimingCategory category = getCategory(closedTimingNode.getName(), true);
                    category.addMeasurement(closedTimingNode.getTimeNanos());
                }
            } else {
                // A BEGIN always nests under the current node and becomes the new current node.
                if (event.getType() == TimingEvent.TimingEventType.BEGIN) {
                    TimingNode node = new TimingNode(event);
                    currentNode.add(node);
                    currentNode = node;
                } else if (currentNode.getTimeNanos() >= 0) {
                    // If the current node is closed and this is an END event,
                    // it might be because of a previous event for which the
                    // begin event was lost. However, it could also be because
                    // a previous event was already successfully matched in a
                    // previous call to this method. This is because we cache
                    // current TimingNode per-Thread between calls to this
                    // method in TimingStatisticsImpl.m_currentNodesMap.
                    s_log.debug("Ignoring possibly orphaned TimingEvent of type END without matching BEGIN: "
                            + event);
                } else {
                    // Reached for an END that names a different block than the open one, or for an
                    // END at the root with nothing open.
                    s_log.warn("Ignoring invalid TimingEvent of type END without matching BEGIN: "
                            + event);
                }
            }
        }

        // Blocks still open continue in the next fragment of this thread
        m_currentNodesMap.put(threadId, currentNode);

        return rootNode;
    }

    @Override
    public Set<String> getCategoryNames() {
        // Live key set that changes as later fragments add categories.
        return m_categories.keySet();
    }

    @Override
    public TimingCategory getCategory(String name) {
        return getCategory(name, false);
    }

    private TimingCategory getCategory(String name, boolean create) {
        TimingCategory category = m_categories.get(name);
        if (category == null && create) {
            category = new TimingCategory(name);
            m_categories.put(name, category);
        }
        return category;
    }

    @Override
    public Set<Long> getThreadIds() {
        return m_threadNamesMap.keySet();
    }

    @Override
    public String getThreadName(Long threadId) {
        return m_threadNamesMap.get(threadId);
    }

    @Override
    public TimingNode getTimingNode(Long threadId) {
        return m_rootNodesMap.get(threadId);
    }

    public void clear() {
        m_categories.clear();
        m_rootNodesMap.clear();
        m_currentNodesMap.clear();
        m_threadNamesMap.clear();
    }
}
