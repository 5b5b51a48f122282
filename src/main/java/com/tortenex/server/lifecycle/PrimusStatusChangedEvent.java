/*
 * Event carrying its source and a new boolean status, both fixed at construction.
 */
package com.tortenex.server.lifecycle;

import java.util.EventObject;

public class PrimusStatusChangedEvent extends EventObject {
    private final boolean m_newStatus;
    public PrimusStatusChangedEvent(Object source, boolean status) { super(source); m_newStatus = status; }
    public boolean getNewStatus() { return m_newStatus; }
}
