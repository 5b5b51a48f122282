/*
 * Two status-change callbacks, both defaulting to no-ops, so implementers override only those they
 * need.
 */
package com.tortenex.server.lifecycle;

public interface PrimusStatusChangedEventListener {
    default void primusServerStatusChanged(PrimusStatusChangedEvent event) {}
    default void sitePrimusServerStatusChanged(PrimusStatusChangedEvent event) {}
}
