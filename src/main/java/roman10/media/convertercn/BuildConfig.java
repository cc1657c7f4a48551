package roman10.media.convertercn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
