package com.tortenex.server.util.timing;

import java.util.Set;

/**
 * Results are viewed two ways: per block name as aggregated TimingCategory values, and per thread
 * as a tree of TimingNode objects under one root node.
 */
public interface TimingStatistics {

    /**
     * Returns the names of all timing categories that have been used.
     */
    public abstract Set<String> getCategoryNames();

    /**
     * Returns a TimingCategory with the given name, or null if no such category has been used.
     *
     * @param name
     */
    public abstract TimingCategory getCategory(String name);

    /**
     * Returns the ids of all threads that have taken part in profiling.
     */
    public abstract Set<Long> getThreadIds();

    /**
     * Returns the name of the thread that has taken part in profiling.
     *
     * @param threadId
     */
    public abstract String getThreadName(Long threadId);

    /**
     * Returns a TimingNode representing the root node of all timing events for the given thread. The returned node and all its
     * descendants are immutable; modification attempts result in {@link UnsupportedOperationException}.
     *
     * @param threadId
     */
    public abstract TimingNode getTimingNode(Long threadId);

}
