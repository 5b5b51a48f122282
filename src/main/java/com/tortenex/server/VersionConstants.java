/*
 * Fixed product, technical and database schema versions for each release, plus the running
 * server's own versions read once from ServerVersion. Each release group gives a product string
 * and a Version for the technical number. Some releases also give an int schema number, which many
 * point and cloud releases omit. The CURRENT values are computed at class initialization, so an
 * exception from ServerVersion surfaces as an ExceptionInInitializerError.
 */
package com.tortenex.server;

import com.tortenex.server.util.Version;

public final class VersionConstants {

	/**
	 * Each group pairs a product string with its technical Version and schema number; the schema
	 * ints are compile-time constants, so other classes inline them.
	 */
	public static final String TSS30_PRODUCT_VERSION = "3.0";
	public static final Version TSS30_TECHNICAL_VERSION = new Version("20.0");
	public static final int TSS30_SCHEMA_VERSION = 20;

	public static final String TSS31_PRODUCT_VERSION = "3.1";
	public static final Version TSS31_TECHNICAL_VERSION = new Version("21.0");
	public static final int TSS31_SCHEMA_VERSION = 22;

	public static final String TSS32_PRODUCT_VERSION = "3.2";
	public static final Version TSS32_TECHNICAL_VERSION = new Version("22.0");
	public static final int TSS32_SCHEMA_VERSION = 23;

	public static final String TSS33_PRODUCT_VERSION = "3.3";
	public static final Version TSS33_TECHNICAL_VERSION = new Version("23.0");
	public static final int TSS33_SCHEMA_VERSION = 30;

	public static final String TSS45_PRODUCT_VERSION = "4.5";
	public static final Version TSS45_TECHNICAL_VERSION = new Version("25.0");
	public static final int TSS45_SCHEMA_VERSION = 33;

	public static final String TSS451_PRODUCT_VERSION = "4.5.1";
	public static final Version TSS451_TECHNICAL_VERSION = new Version("25.1");

	public static final String TSS452_PRODUCT_VERSION = "4.5.2";
	public static final Version TSS452_TECHNICAL_VERSION = new Version("25.2");

	public static final String TSS50_PRODUCT_VERSION = "5.0";
	public static final Version TSS50_TECHNICAL_VERSION = new Version("26.0");
	public static final int TSS50_SCHEMA_VERSION = 37;
	/**
	 * Hotfix schema levels for 5.0 sit above the base 37 without a new product or technical
	 * version.
	 */
	public static final int TSS50_HF_003_SCHEMA_VERSION = 38;
	public static final int TSS50_HF_005_SCHEMA_VERSION = 39;

	/**
	 * Point releases change only the technical minor part: 5.0.1 maps to 26.1, 5.0.2 to 26.2.
	 */
	public static final Version TSS501_TECHNICAL_VERSION = new Version("26.1");
	public static final String TSS501_PRODUCT_VERSION = "5.0.1";

	public static final Version TSS502_TECHNICAL_VERSION = new Version("26.2");
	public static final String TSS502_PRODUCT_VERSION = "5.0.2";

	public static final Version TSS503_TECHNICAL_VERSION = new Version("26.3");
	public static final String TSS503_PRODUCT_VERSION = "5.0.3";

	public static final String TSS55_PRODUCT_VERSION = "5.5";
	public static final Version TSS55_TECHNICAL_VERSION = new Version("27.0");
	public static final int TSS55_SCHEMA_VERSION = 47;

	public static final Version TSS551_TECHNICAL_VERSION = new Version("27.1");
	public static final String TSS551_PRODUCT_VERSION = "5.5.1";

	public static final Version TSS552_TECHNICAL_VERSION = new Version("27.2");
	public static final String TSS552_PRODUCT_VERSION = "5.5.2";

	public static final String TSS60_PRODUCT_VERSION = "6.0";
	public static final Version TSS60_TECHNICAL_VERSION = new Version("28.0");
	public static final int TSS60_SCHEMA_VERSION = 50;

	public static final Version TSS602_TECHNICAL_VERSION = new Version("28.1");
	public static final String TSS602_PRODUCT_VERSION = "6.0.2";

	public static final Version TSS603_TECHNICAL_VERSION = new Version("28.2");
	public static final String TSS603_PRODUCT_VERSION = "6.0.3";

	public static final String TSS65_PRODUCT_VERSION = "6.5";
	public static final Version TSS65_TECHNICAL_VERSION = new Version("29.0");
	public static final int TSS65_SCHEMA_VERSION = 53;

	/**
	 * Cloud product strings carry a "Cloud" prefix, so they are not plain dotted numbers like the
	 * others.
	 */
	public static final String TSS_CLOUD10_PRODUCT_VERSION = "Cloud 1.0";
	public static final String TSS_CLOUD12_PRODUCT_VERSION = "Cloud 1.2";
	public static final Version TSS_CLOUD10_TECHNICAL_VERSION = new Version("30.0");
	public static final int TSS_CLOUD10_SCHEMA_VERSION = 93;

	public static final String TSS651_PRODUCT_VERSION = "6.5.1";
	public static final Version TSS651_TECHNICAL_VERSION = new Version("29.1");
	public static final int TSS651_SCHEMA_VERSION = 54;

	public static final String TSS_CLOUD11_PRODUCT_VERSION = "Cloud 1.1";
	public static final String TSS_CLOUD13_PRODUCT_VERSION = "Cloud 1.3";
	public static final String TSS_CLOUD14_PRODUCT_VERSION = "Cloud 1.4";
	public static final String TSS_CLOUD16_PRODUCT_VERSION = "Cloud 1.6";
	/**
	 * Technical numbers 30.0 to 36.0 belong to Cloud releases except 35.0, which is TSS75.
	 */
	public static final Version TSS_CLOUD11_TECHNICAL_VERSION = new Version("31.0");
	public static final Version TSS_CLOUD12_TECHNICAL_VERSION = new Version("32.0");
	public static final Version TSS_CLOUD13_TECHNICAL_VERSION = new Version("33.0");
	public static final Version TSS_CLOUD14_TECHNICAL_VERSION = new Version("34.0");
	public static final Version TSS_CLOUD16_TECHNICAL_VERSION = new Version("36.0");
	public static final int TSS_CLOUD11_SCHEMA_VERSION = 109;
	public static final int TSS_CLOUD12_SCHEMA_VERSION = 113;
	public static final int TSS_CLOUD13_SCHEMA_VERSION = 121;
	public static final int TSS_CLOUD14_SCHEMA_VERSION = 126;
	public static final int TSS_CLOUD16_SCHEMA_VERSION = 135;

	public static final String TSS70_PRODUCT_VERSION = "7.0";
	/**
	 * 7.0 uses 29.10, below the cloud technical numbers declared above, so declaration order is
	 * not version order; compare by value.
	 */
	public static final Version TSS70_TECHNICAL_VERSION = new Version("29.10");
	public static final int TSS70_SCHEMA_VERSION = 60;

	public static final String TSS75_PRODUCT_VERSION = "7.5";
	public static final Version TSS75_TECHNICAL_VERSION = new Version("35.0");
	/**
	 * Cloud 1.6 and 7.5 share schema 135, so a schema number alone does not identify one release.
	 */
	public static final int TSS75_SCHEMA_VERSION = 135;
	public static final int TSS75_HF002_SCHEMA_VERSION = 136;

	public static final String TSS76_PRODUCT_VERSION = "7.6";
	public static final Version TSS76_TECHNICAL_VERSION = new Version("37.0");
	public static final int TSS76_SCHEMA_VERSION = 148;

	public static final String TSS77_PRODUCT_VERSION = "7.7";
	public static final Version TSS77_TECHNICAL_VERSION = new Version("38.0");
	public static final int TSS77_SCHEMA_VERSION = 164;

	public static final String TSS78_PRODUCT_VERSION = "7.8";
	/**
	 * 7.8 takes 40.0; 39.0 belongs to no release constant here but is the technical version
	 * ServerVersion falls back to.
	 */
	public static final Version TSS78_TECHNICAL_VERSION = new Version("40.0");
	public static final int TSS78_SCHEMA_VERSION = 175;
	/**
	 * As with 5.0, hotfix 003 of 7.8 raises the schema to 177 with no separate technical version.
	 */
	public static final int TSS78_HF_003_SCHEMA_VERSION = 177;

	public static final String TSS79_PRODUCT_VERSION = "7.9";
	public static final Version TSS79_TECHNICAL_VERSION = new Version("41.0");

	/**
	 * 7.9 has technical 41.0, and this schema number is what ServerVersion returns for
	 * dbschema.version when its properties file is absent.
	 */
	public static final int TSS79_SCHEMA_VERSION = 213;


	/**
	 * Notice
	 * <p>
	 * Components other than the server application should NOT use these constants
	 * since the versions might be different from the actual server. Instead the
	 * actual version should be propagated to the components requiring it.
	 * </p>
	 */
	public static final String CURRENT_PRODUCT_VERSION = ServerVersion.getProductVersion();
	public static final Version CURRENT_TECHNICAL_VERSION = new Version(ServerVersion.getTechnicalVersion());
	public static final int CURRENT_SCHEMA_VERSION = Integer.parseInt(ServerVersion.getDatabaseSchemaVersion());

	// disabled constructor
	private VersionConstants() {
	}
}
