package roman10.media.converter;

public class Constants {
	public static final int CONVERT_OPTIONS_PROFILE_DEF = 0;
	public static final int CONVERT_OPTIONS_PROFILE_SIZE = 1;
	public static final int CONVERT_OPTIONS_PROFILE_QUALITY = 2;
	public static final int CONVERT_OPTIONS_PROFILE_MANUAL = 3;
	/**
	 * Same value as the literal CONVERSION_MODE that FFmpegInterface sends to the service.
	 */
	public static final int CONVERT_OPTIONS_FFMPEG_INTERFACE = 10;
}
