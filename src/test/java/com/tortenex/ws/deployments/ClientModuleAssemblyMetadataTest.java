/*
 * Unmarshals a module with one assembly from inline XML with JAXB and checks that its
 * compatibility range, from a given min-version up to a max-version of 1.5.*.*, accepts an
 * assembly whose version lies inside it.
 */
package com.tortenex.ws.deployments;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class ClientModuleAssemblyMetadataTest {

	/**
	 * Only min-version varies between uses; the module name, version, assembly full name, codebase
	 * and max-version are fixed.
	 */
	private static ClientModuleMetadata module(String minVersion) {
		return JAXB.unmarshal(new StringReader("<module><name>Viewer</name><version>1.2.0.0</version>"
				+ "<assemblies><assembly><fullname>Viewer, Version=1.2.0.0, Culture=neutral</fullname><codebase>Viewer.dll</codebase>"
				+ "<compatibility><min-version>" + minVersion + "</min-version><max-version>1.5.*.*</max-version></compatibility></assembly></assemblies></module>"),
				ClientModuleMetadata.class);
	}

	@Test
	public void aMinVersionWithAsterisksAdmitsTheVersionsAboveIt() {
		assertTrue(module("1.0.*.*").getAssemblies().get(0).isCompatibleWith(new AssemblyName("Viewer, Version=1.0.5.0, Culture=neutral")));
	}
}
