// Host shim, not part of the app: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16
// class in its method signatures, and the SDK 35 jar lacks it, so WallpaperManager can't load under
// Robolectric without it. Nothing calls it on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
