package dk.pelmetix.buddyfinder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
