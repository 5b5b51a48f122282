/*
 * Mutable holder for one entry of the List returned by searchGroupsHierarchically. It pairs a
 * group with its primary group id, its connected flag, a hierarchy string, a member group name and
 * a list of child strings.
 */
package com.tortenex.server.userdir;

import java.util.ArrayList;

public class HierarchicalGroup {
	
	public HierarchicalGroup(GroupPrincipalImpl group, String primaryGroupId, boolean connected, String hierarchy, String memberGroupName) {
		setGroup(group);
		setPrimaryGroupId(primaryGroupId);
		setConnected(connected);
		setHierarchy(hierarchy);
		setMemberGroupName(memberGroupName);
		// Children start as an empty list rather than null, so callers can add to getChildren
		// right away.
		setChildren(new ArrayList<String>());
	}
	
	private GroupPrincipalImpl group;
	private String primaryGroupId;
	private boolean connected;
	private String hierarchy;
	private ArrayList<String> children;
	private String memberGroupName;
	
	public GroupPrincipalImpl getGroup() {
		return group;
	}
	public void setGroup(GroupPrincipalImpl group) {
		this.group = group;
	}
	
	public String getPrimaryGroupId() {
		return primaryGroupId;
	}
	public void setPrimaryGroupId(String primaryGroupId) {
		this.primaryGroupId = primaryGroupId;
	}
	

	public boolean getConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
		
	public String getHierarchy() {
		return hierarchy;
	}
	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}
	public String getMemberGroupName() {
		return memberGroupName;
	}
	public void setMemberGroupName(String memberGroupName) {
		this.memberGroupName = memberGroupName;
	}
	
	/**
	 * Returns the live list, not a copy, so additions made by the caller change this object.
	 */
	public ArrayList<String> getChildren() {
		return children;
	}
	
	/**
	 * Replaces the list outright; passing null makes getChildren return null.
	 */
	public void setChildren(ArrayList<String> children) {
		this.children = children;	
	}
	
}
