package roman10.media.converter;

public class Constants {
	public static final int CONVERT_OPTIONS_PROFILE_DEF = 0;
	public static final int CONVERT_OPTIONS_PROFILE_SIZE = 1;
	public static final int CONVERT_OPTIONS_PROFILE_QUALITY = 2;
	public static final int CONVERT_OPTIONS_PROFILE_MANUAL = 3;
	/**
	 * The CONVERSION_MODE that FFmpegInterface sends to the service; the same value as
	 * VideoBrowserBgService.ACTION_FFMPEG_START.
	 */
	public static final int CONVERT_OPTIONS_FFMPEG_INTERFACE = 10;
}
