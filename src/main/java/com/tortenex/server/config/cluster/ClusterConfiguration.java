/*
 * Declares the clustering option keys, each paired with its default value as an immutable
 * Map.Entry whose key is the dotted property name. It also declares the enum of supported cluster
 * back ends. The class is abstract and has only static members.
 */
package com.tortenex.server.config.cluster;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ClusterConfiguration {

    //
    // config options
    //

	public static final Map.Entry<String, Boolean> ENABLED =
			new AbstractMap.SimpleImmutableEntry<>("clustering.enabled", false);

	public static final Map.Entry<String, Integer> TCP_IP_PORT =
			new AbstractMap.SimpleImmutableEntry<>("clustering.tcp-ip-port", 5701);

	/**
	 * The default is the enum constant's name(), 'HAZELCAST', not its display name 'Hazelcast'.
	 */
	public static final Map.Entry<String, String> TYPE =
			new AbstractMap.SimpleImmutableEntry<>("clustering.type", Type.HAZELCAST.name());

	public static final Map.Entry<String, String> HAZELCAST_MANAGEMENT_CENTER_URL =
			new AbstractMap.SimpleImmutableEntry<>("clustering.hazelcast.management-center-url", "");

	public static final Map.Entry<String, Boolean> HAZELCAST_STREAM_SERIALIZATION_ENABLED =
			new AbstractMap.SimpleImmutableEntry<>("clustering.hazelcast.stream-serialization-enabled", false);

	public static final Map.Entry<String, Boolean> HAZELCAST_BIND_ON_ANY_INTERFACE =
			new AbstractMap.SimpleImmutableEntry<>("clustering.hazelcast.bind-on-any-interface", false);

	public static final Map.Entry<String, Boolean> ACTIVE_SPACES_SECURE_TRANSPORT =
			new AbstractMap.SimpleImmutableEntry<>("clustering.active-spaces.secure-transport", false);

	public static final Map.Entry<String, String> ACTIVE_SPACES_REPLICATION_POLICY =
			new AbstractMap.SimpleImmutableEntry<>("clustering.active-spaces.replication-policy", "SYNC");

	public static final Map.Entry<String, Integer> ACTIVE_SPACES_REPLICATION_COUNT =
			new AbstractMap.SimpleImmutableEntry<>("clustering.active-spaces.replication-count", -1);

	public static final Map.Entry<String, Integer> HAZELCAST_CONNECTION_RETRY_COUNT =
			new AbstractMap.SimpleImmutableEntry<>("clustering.hazelcast.connect.retry", 10);

	public static final Map.Entry<String, Integer> HAZELCAST_CONNECTION_RETRY_DELAY =
			new AbstractMap.SimpleImmutableEntry<>("clustering.hazelcast.connect.delay", 15000);

    //
    // types
    //

	public static enum Type {
		/**
		 * The display name is kept separately from name(); only name() is used for TYPE's default.
		 */
		HAZELCAST("Hazelcast"),
		ACTIVE_SPACES("ActiveSpaces"),
		;

		Type(String displayName) {
			m_displayName = displayName;
		}

		public String getDisplayName() {
			return m_displayName;
		}

		private final String m_displayName;
	}
}
