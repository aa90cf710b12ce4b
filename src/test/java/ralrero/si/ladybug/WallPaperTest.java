package ralrero.si.ladybug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallPaperTest {

	@Test
	public void drawsBackgroundThenWalkingBugUntilHidden() throws Exception {
		Host host=new Host();
		host.show(true);
		host.run(3000);
		List<Host.Frame> frames=host.frames();
		assertTrue(frames.size()>=75);
		Set<String> walk=new LinkedHashSet<>();
		for(int i=0; i<frames.size(); i++) {
			Host.Frame f=frames.get(i);
			assertTrue(f.background, f.background.endsWith("scaled to 320 x 470 with filter true at (0,0) with height=470 and width=320"));
			if(f.picture.matches("br\\d")) {
				walk.add(f.picture);
				// the walk cycle steps on to the next picture, br7 wrapping to br1; a pause before the wings restarts it
				String last=frames.get(Math.max(i-1, 0)).picture;
				int step=(f.picture.charAt(2)-last.charAt(2)+7)%7;
				assertTrue(last+" -> "+f.picture, !last.matches("br\\d") || step<=1 || f.picture.equals("br1"));
			}
		}
		assertTrue(walk.toString(), walk.size()>=3);
		Host.Frame first=frames.get(0);
		Host.Frame last=frames.get(frames.size()-1);
		assertEquals(240.0f, first.x, 0.01f);
		assertEquals(352.5f, first.y, 0.01f);
		assertTrue(last.x!=first.x || last.y!=first.y);

		host.show(false);
		host.frames();
		host.run(1000);
		assertTrue(host.frames().isEmpty());
	}

	@Test
	public void tapOnBugPausesThenOpensAndFoldsWingsThenWalks() throws Exception {
		Host host=new Host();
		Host.Frame at=showBug(host);
		host.tap(at.x, at.y);
		host.run(4000);
		List<Host.Frame> frames=host.frames();
		int moved=firstMove(frames, at);
		List<String> pictures=new ArrayList<>();
		for(Host.Frame f : frames.subList(0, moved)) {
			if(pictures.isEmpty() || !pictures.get(pictures.size()-1).equals(f.picture)) {
				pictures.add(f.picture);
			}
		}
		assertEquals(List.of("br1", "bkr1", "bkr2", "bkr3", "bkr4", "bkr3", "bkr2", "bkr1", "br1"), pictures);
		// paused on br1 for at least five frames before the wings
		assertEquals("br1", frames.get(4).picture);
	}

	@Test
	public void tapAwayFromBugOnlyPausesIt() throws Exception {
		Host host=new Host();
		Host.Frame at=showBug(host);
		host.tap(20, 20);
		host.run(1500);
		List<Host.Frame> frames=host.frames();
		int moved=firstMove(frames, at);
		assertTrue("paused for "+moved+" frames", moved>=5);
		assertTrue(frames.subList(0, moved).stream().allMatch(f -> f.picture.equals(at.picture)));
	}

	/** Shows the wallpaper and returns the last frame drawn, where the bug stands. */
	private static Host.Frame showBug(Host host) throws Exception {
		host.show(true);
		List<Host.Frame> shown=host.frames();
		return shown.get(shown.size()-1);
	}

	/** The index of the first frame that draws the bug away from where it stood. */
	private static int firstMove(List<Host.Frame> frames, Host.Frame at) {
		for(int i=0; i<frames.size(); i++) {
			if(frames.get(i).x!=at.x || frames.get(i).y!=at.y) {
				return i;
			}
		}
		throw new AssertionError("the bug never walked on");
	}
}
