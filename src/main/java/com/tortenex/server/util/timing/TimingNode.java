package com.tortenex.server.util.timing;

import com.tortenex.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * A block node stays open, with time -1, until tryEnd matches its END event. The root node of a
 * thread has no name and is never ended.
 */
public class TimingNode {

    private static final String CLASS = TimingNode.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);

    private ArrayList<TimingNode> m_children = null;
    private TimingNode m_parent = null;

    private String m_name = null;
    private long m_startTimeNanos = -1;
    private long m_totalTimeNanos = -1;

    /**
     * Creates a root timing node. There is one root node per Thread that takes part in profiling;
     * nodes for the profiled blocks of that Thread are added below it.
     */
    /* package-private */TimingNode() {
        // No properties for root node. Root nodes are only used to point to
        // other nodes.
    }

    /**
     * Creates a new timing node for a profiled block.
     *
     * @param beginEvent the BEGIN event that opens the block this node represents
     */
    /* package-private */TimingNode(TimingEvent beginEvent) {
        if (beginEvent.getType() != TimingEvent.TimingEventType.BEGIN) {
            throw new IllegalArgumentException(
                    "Expected TimingEvent of type BEGIN, but was of type END");
        } else {
            m_name = beginEvent.getName();
            m_startTimeNanos = beginEvent.getTimestamp();
        }
    }

    /**
     * Adds a new profile record just below the current one.
     *
     * @param child
     */
    /* package-private */void add(TimingNode child) {
        if (m_children == null) {
            m_children = new ArrayList<TimingNode>();
        }
        // Children are compared by identity, so adding the same node twice is ignored.
        if (!m_children.contains(child)) {
            m_children.add(child);
            child.setParent(this);
        }
    }

    /**
     * Removes a profile record just below the current one.
     *
     * @param child
     */
    /* package-private */void remove(TimingNode child) {
        if (m_children != null && m_children.contains(child)) {
            m_children.remove(child);
            // A removed node loses its parent link, which takes its whole subtree out of the tree.
            child.setParent(null);
        }
    }

    private void setParent(TimingNode parent) {
        m_parent = parent;
    }

    public TimingNode getParent() {
        return m_parent;
    }

    public List<TimingNode> getChildren() {
        if (m_children == null) {
            return Collections.emptyList();
        } else {
            // Read-only view; changes go through add and remove only.
            return Collections.unmodifiableList(m_children);
        }
    }

    /**
     * If the passed event is an {@link TimingEvent.TimingEventType#END} event that matches the name
     * of this node, ends this node with that event and returns true. A root node is never ended.
     */
    /* package-private */boolean tryEnd(TimingEvent endEvent) {
        if (isRootNode())
            return false;

        // The name must match exactly. The type check keeps a BEGIN with the same name from
        // closing the block.
        if (m_name != null && endEvent.getType() == TimingEvent.TimingEventType.END
                && m_name.equals(endEvent.getName())) {
            long endTimeNanos = endEvent.getTimestamp();
            m_totalTimeNanos = endTimeNanos - m_startTimeNanos;
            // Clamped so a negative duration never reaches the statistics; a warning is logged
            // instead.
            if (m_totalTimeNanos < 0) {
                m_totalTimeNanos = 0;
                String msg = "Invalid timestamp: the end event cannot occur before the begin event; begin: "
                        + m_startTimeNanos + ", end: " + endTimeNanos;
                s_log.warn(msg);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean isRootNode() {
        // Block nodes take their start from the stopwatch's elapsed time, which is never -1, so
        // only the root has -1.
        return m_startTimeNanos == -1;
    }

    public boolean isLeaf() {
        return m_children == null || m_children.size() == 0;
    }

    public String getName() {
        return m_name;
    }

    public long getTimeNanos() {
        return m_totalTimeNanos;
    }

    public long getTimeMillis() {
        // Truncates toward zero, so an open node's -1 ns reads as 0 ms.
        return m_totalTimeNanos / 1000000;
    }
}
