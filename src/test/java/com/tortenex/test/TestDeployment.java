package com.tortenex.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes the test deployment files from the metadata in
 * src/test/resources/com/tortenex/test/deployment. test.sdn is a distribution (its Metadata.xml
 * and one package zip per package) of the three client packages that every deployment needs: the
 * setup launcher, the loader and the starter. Each package holds its cabinet (SetupLauncher.cab,
 * Loader.cab, Starter.cab) with the text "content of launcher" (loader, starter). The loader
 * declares the licenses Tortenex.Dxp.Professional (openFile, createInformationLink) and
 * Tortenex.Dxp.InformationModeler (informationModelAdministrate), which a deployment registers
 * and grants to the Administrator group. Each package is also written as a package file of its
 * own (launcher.spk, loader.spk, starter.spk).
 */
public final class TestDeployment {

	private TestDeployment() {}

	/** Writes test.sdn and the three .spk files into the directory and returns test.sdn. */
	public static File write(File dir) throws Exception {
		File sdn = new File(dir, "test.sdn");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sdn))) {
			put(zip, "Metadata.xml", resource("distribution"));
			String[] cabinets = { "SetupLauncher.cab", "Loader.cab", "Starter.cab" };
			int i = 0;
			for (String name : new String[] { "launcher", "loader", "starter" }) {
				ByteArrayOutputStream spk = new ByteArrayOutputStream();
				try (ZipOutputStream p = new ZipOutputStream(spk)) {
					put(p, "Metadata.xml", resource(name));
					put(p, cabinets[i++], ("content of " + name).getBytes(StandardCharsets.UTF_8));
				}
				put(zip, name + ".spk", spk.toByteArray());
				Files.write(new File(dir, name + ".spk").toPath(), spk.toByteArray());
			}
		}
		return sdn;
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}

	private static byte[] resource(String name) throws Exception {
		try (InputStream is = TestDeployment.class.getResourceAsStream("deployment/" + name + ".xml")) {
			return is.readAllBytes();
		}
	}
}
