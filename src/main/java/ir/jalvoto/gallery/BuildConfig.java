package ir.jalvoto.gallery;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
