package ralrero.si.ladybug;

import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the live wallpaper on Robolectric's default display and prints what each frame
 * drew. -Dseconds=N: how long it runs (10). -Dbug=WORD: the bug chosen on the settings screen
 * before it starts. -Dtaps="x,y WORD ...": one a second, the first right after it is shown; x,y
 * taps the screen there, a word picks that bug on the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		long seconds=Long.parseLong(System.getProperty("seconds", "10"));
		String[] taps=System.getProperty("taps", "").trim().split("\\s+");
		if(System.getProperty("bug")!=null) {
			System.out.println("settings: "+System.getProperty("bug"));
			Host.choose(System.getProperty("bug"));
		}
		Host host=new Host();
		host.show(true);
		// Times are the host's clock since the wallpaper was shown; the settings screen takes time too.
		long shown=SystemClock.uptimeMillis();
		int next=0;
		for(long t=0; t<=seconds*1000; t=SystemClock.uptimeMillis()-shown) {
			print(host, t);
			if(next<taps.length && t>=next*1000L && !taps[next].isEmpty()) {
				String[] xy=taps[next].split(",");
				System.out.printf("%5.2fs  %s %s%n", t/1000.0, xy.length==2 ? "tap" : "settings:", taps[next]);
				if(xy.length==2) {
					host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				}
				else {
					Host.choose(taps[next]);
				}
				next++;
				print(host, SystemClock.uptimeMillis()-shown);
			}
			host.run(Host.FRAME_MS);
		}
	}

	private static void print(Host host, long t) {
		for(Host.Frame frame : host.frames()) {
			System.out.printf("%5.2fs  %s%n", t/1000.0, frame);
		}
	}
}
