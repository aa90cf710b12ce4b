/*
 * Drives WallPaper the way the system does, for the tests and Start. The constructor binds the
 * service, attaches an engine through a connection stub, and idles the main looper so the engine
 * comes back through attachEngine. show, tap, run and destroy then act on that engine, each
 * letting the main looper run what it posted. frames() parses the shadow canvas's text record of
 * draws, keeping its place between calls. choose is static and works only through the settings
 * activity, so it can run before any Host exists.
 */
package ralrero.si.ladybug;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as the system plays it: binds WallPaper, attaches an engine to a surface on the
 * default display, shows it, passes it touches, and reads back what each frame drew.
 */
class Host {

	/** One frame: the background draw, then the bug's picture, heading and centre. */
	static class Frame {
		/**
		 * The full description line of the draw that names drawable/bg.
		 */
		String background;
		String picture;
		float heading;
		float x;
		float y;

		public String toString() {
			return String.format("%-4s heading %5.1f at %5.1f,%5.1f", picture, heading, x, y);
		}
	}

	/**
	 * Captures the drawable name, the rotate angle and its pivot x,y, and the translate x,y from a
	 * matrix bitmap draw's description.
	 */
	private static final Pattern BUG=Pattern.compile("drawable/(\\w+) transformed by Matrix\\[.*rotate (\\S+) (\\S+) (\\S+), translate (\\S+) (\\S+)\\]\\]");

	/**
	 * Start advances the clock by this much per loop: 1000/40 gives 25 steps a second.
	 */
	static final long FRAME_MS=40;

	final IWallpaperEngine engine;
	/**
	 * How much of the canvas description earlier frames() calls have already parsed.
	 */
	private int read=0;

	Host() throws Exception {
		// Robolectric's display reports no committed state, which the framework's engine needs to show.
		DisplayInfo info=DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		info.committedState=Display.STATE_ON;
		// Pushes the edited info back through the shadow, so later display queries see the display
		// as on.
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay", from(int.class, Display.DEFAULT_DISPLAY), from(DisplayInfo.class, info));

		WallpaperInfo wallpaperInfo=info();
		Intent bind=new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(wallpaperInfo.getComponent());
		Service service=Robolectric.buildService(Class.forName(wallpaperInfo.getServiceName()).asSubclass(Service.class), bind).create().get();
		IWallpaperService wallpaper=IWallpaperService.Stub.asInterface(service.onBind(bind));
		// A one-element array, so the anonymous connection can hand the engine out.
		final IWallpaperEngine[] attached=new IWallpaperEngine[1];
		IWallpaperConnection connection=new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine engine, int displayId) {
				attached[0]=engine;
			}
			public void engineShown(IWallpaperEngine engine) {
			}
			public ParcelFileDescriptor setWallpaper(String name) {
				return null;
			}
			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
			}
			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
			}
		};
		// The engine gets the display's full logical size and an empty padding rect; the engine is
		// not known until the looper runs.
		wallpaper.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, info.logicalWidth, info.logicalHeight, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, wallpaperInfo);
		// Runs the posted attach so attachEngine fills attached[0]; without it engine would be
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		engine=attached[0];
	}

	/** The live wallpaper as the picker finds it: the service that the manifest declares, with its meta-data. */
	static WallpaperInfo info() throws Exception {
		Context context=RuntimeEnvironment.getApplication();
		// Takes the first service that answers the wallpaper intent; get(0) throws if the manifest
		// declares none.
		ResolveInfo service=context.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		return new WallpaperInfo(context, service);
	}

	void show(boolean visible) throws RemoteException {
		engine.setVisibility(visible);
		// Lets the visibility change, and any frame it posts, run before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void destroy() throws RemoteException {
		engine.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void run(long ms) {
		// Moves the looper clock forward by ms, running each delayed message that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger's tap: down, then up, as touch screen events. */
	void tap(float x, float y) throws RemoteException {
		// Both events share one down time and event time, with meta state 0.
		long now=SystemClock.uptimeMillis();
		for(int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event=MotionEvent.obtain(now, now, action, x, y, 0);
			event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			engine.dispatchPointer(event);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the settings screen as the picker does, taps its bug preference, then the entry whose name holds word. */
	static void choose(String word) throws Exception {
		PreferenceActivity settings=(PreferenceActivity)Robolectric.buildActivity(Class.forName(info().getSettingsActivity()).asSubclass(Activity.class)).setup().get();
		// Position 0 is the bug preference; clicking it opens its list dialog.
		settings.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries=((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for(int i=0; i<entries.getCount(); i++) {
			// Case-insensitive substring match: the first matching entry wins, and with no match
			// nothing is chosen.
			if(entries.getItemAtPosition(i).toString().toLowerCase().contains(word.toLowerCase())) {
				entries.performItemClick(null, i, i);
				break;
			}
		}
		// Closes the screen and lets it finish, so a later choose builds a fresh one.
		settings.finish();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The frames drawn since the last call, read from the surface's recorded draws. */
	List<Frame> frames() {
		// The WallpaperService.Engine behind the binder engine, whose surface holds the shadow
		// canvas.
		Object surface=((WallpaperService.Engine)ReflectionHelpers.getField(engine, "mEngine")).getSurfaceHolder().getSurface();
		Canvas canvas=ReflectionHelpers.getField(Shadow.extract(surface), "canvas");
		List<Frame> frames=new ArrayList<>();
		String drawn=shadowOf(canvas).getDescription();
		// Each bg draw starts a new frame, and a bug draw fills in the latest frame.
		for(String line : drawn.substring(read).split("\n")) {
			Matcher m=BUG.matcher(line);
			if(line.contains("drawable/bg")) {
				frames.add(new Frame());
				frames.get(frames.size()-1).background=line;
			}
			else if(m.find()) {
				Frame f=frames.get(frames.size()-1);
				f.picture=m.group(1);
				f.heading=Float.parseFloat(m.group(2));
				// The bitmap is rotated about the pivot and then translated, so its centre lands
				// at translate plus pivot: translate 200 and pivot 40 give x 240.
				f.x=Float.parseFloat(m.group(5))+Float.parseFloat(m.group(3));
				f.y=Float.parseFloat(m.group(6))+Float.parseFloat(m.group(4));
			}
		}
		// The next call starts after all the text parsed here.
		read=drawn.length();
		return frames;
	}
}
