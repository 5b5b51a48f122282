package com.tortenex.ws.deployments;

import com.tortenex.server.config.JAXBTool;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBException;

/**
 * Builds the client manifest XML from a distribution's packages.
 */
public class ManifestGenerator {

	/**
	 * Generate a Manifest XML based on the client packages in this {@link Distribution}.<br>
	 * Add all the client packages that have a cabinet name as a module in the manifest.
	 * 
	 * @param distribution the distribution to generate the manifest from
	 * @param forceUpdate whether to create a manifest for a forced update or not
	 * @return the generated manifest as a UTF-8 encoded string.
	 * @throws JAXBException when the manifest cannot be serialized
	 * @throws UnsupportedEncodingException if UTF8 is not a supported encoding on this machine
	 */
	static String generateManifest(final Distribution distribution, final boolean forceUpdate) throws JAXBException,
			UnsupportedEncodingException {
		final Manifest manifest = new Manifest(distribution.getDescription(), forceUpdate);
		for (final Package p : distribution.getPackages()) {
			// we add all the client packages that have a cabinet name as a module in the manifest
			if ((p.getCabinetName() != null) && !p.getCabinetName().trim().isEmpty()) {
				// Packages whose cabinet name is null or only whitespace, such as "  ", are
				// skipped. Every other package must carry client module metadata with a non-null
				// id, intended client and intended platform, all written using toString().
				manifest.addModule(
						p.getClientModuleMetadata().getId().toString(),
						p.getName(),
						p.getVersion(),
						p.getCabinetName(),
						p.getClientModuleMetadata().getIntendedClient().toString(),
						p.getClientModuleMetadata().getIntendedPlatform().toString());
			}
		}

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		JAXBTool.serialize(manifest, bos);
		// "UTF8" is Java's alias for the UTF-8 charset, matching the bytes JAXBTool wrote.
		final String manifestXML = bos.toString("UTF8");

		return manifestXML;
	}
}
