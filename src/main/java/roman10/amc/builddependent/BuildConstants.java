package roman10.amc.builddependent;

/**
 * CPUUtils.getLibPath returns the bundled library path while BUILD_CURRENT_IN_USE is
 * BUILD_CODEC_INCLUDED.
 */
public class BuildConstants {
	/*
	 * get the codec as external library
	 */
	public final static int BUILD_CODEC_AS_LIB = 1;
	/*
	 * include the codec in the app, as part of the code
	 */
	public final static int BUILD_CODEC_INCLUDED = 2;

	/*
	 * specify the version for building
	 */
	public final static int BUILD_CURRENT_IN_USE = BUILD_CODEC_INCLUDED;
}
