/*
 * Checks that Distribution.removePackage destroys the DeploymentContent registered with addPackage
 * for that package. A dynamic proxy stands in for the content; it records whether destroy was
 * called and returns null for every method.
 */
package com.tortenex.ws.deployments;

import static org.junit.Assert.assertTrue;

import com.tortenex.server.deployment.PackageInfo;
import com.tortenex.server.util.Guid;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;

public class DistributionTest {

	@Test
	public void removingAnAddedPackageDestroysItsContent() throws Exception {
		PackageInfo info = new PackageInfo();
		info.setName("Viewer");
		info.setVersion("1.0.0.0");
		info.setPackageID(new Guid().toString());
		info.setSerieID(new Guid().toString());
		info.setModifiedDate(new Date());
		Package p = new Package(info);
		// A one-element array, because the lambda below cannot assign a captured local variable.
		boolean[] destroyed = { false };
		DeploymentContent content = (DeploymentContent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DeploymentContent.class },
				(proxy, method, args) -> {
					// The flag is OR-ed, so a later call to another method cannot reset it once
					// destroy has been seen.
					destroyed[0] |= method.getName().equals("destroy");
					return null;
				});
		Distribution distribution = new Distribution();
		distribution.addPackage(p, content);

		distribution.removePackage(p);

		assertTrue(destroyed[0]);
	}
}
