package ralrero.si.ladybug;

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
		for(long t=0; t<=seconds*1000; t+=Host.FRAME_MS) {
			print(host, t);
			int next=(int)(t/1000);
			if(t%1000==0 && next<taps.length && !taps[next].isEmpty()) {
				String[] xy=taps[next].split(",");
				System.out.printf("%5.2fs  %s %s%n", t/1000.0, xy.length==2 ? "tap" : "settings:", taps[next]);
				if(xy.length==2) {
					host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				}
				else {
					Host.choose(taps[next]);
				}
				print(host, t);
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
