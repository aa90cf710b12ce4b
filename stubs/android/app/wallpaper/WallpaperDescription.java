// Stand-in: an empty android.app.wallpaper.WallpaperDescription, a class that only SDK 36 has. Robolectric 4.18.1's wallpaper-manager shadow names it, and on SDK 35 this lets that shadow load.
package android.app.wallpaper;

public class WallpaperDescription {
}
