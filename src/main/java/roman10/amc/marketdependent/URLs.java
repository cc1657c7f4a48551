/*
 * Holds the app package name, the database folder built from it, and Android market URIs for the
 * app, its key package and each per-CPU codec build.
 */
package roman10.amc.marketdependent;

import roman10.amc.builddependent.CPUUtils;

/**
 * this class holds the market URLs and paths of the app
 * it is market-dependent
 *
 */
public class URLs 
{
	public final static String PACKAGE_NAME = "roman10.media.convertercn";
	public final static String DATABASE_PATH = "/data/data/"+URLs.PACKAGE_NAME+"/databases/";

	public final static String ANDROID_MARKET_URL = 
			"market://details?id=roman10.media.converter";
	public final static String ANDROID_MARKET_KEY_URL = 
			"market://details?id=roman10.media.amckey";
	/**
	 * Each URI is a compile-time constant built from CPUUtils package names, so the mutual
	 * references between the two classes raise no initialization order issue.
	 */
	public final static String DEFAULTM = "market://details?id=" + CPUUtils.DEFAULTPKG;
	public final static String V6M = "market://details?id=" + CPUUtils.V6PKG;
	public final static String V6VFPM = "market://details?id=" + CPUUtils.V6VFPPKG;
	public final static String V7VFPM = "market://details?id=" + CPUUtils.V7VFPPKG;
	public final static String V7VFPV3M = "market://details?id=" + CPUUtils.V7VFPV3PKG;
	public final static String V7NEONM = "market://details?id=" + CPUUtils.V7NEONPKG;
}
