/*
 * Checks through Host that choosing a bug on the settings screen changes the pictures the running
 * engine draws, and that an engine keeps the bug object it had loaded once destroyed.
 */
package ralrero.si.ladybug;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BugSettingsTest {

	@Test
	public void choosingOnSettingsScreenSwitchesTheRunningBug() throws Exception {
		Host host=new Host();
		host.show(true);
		host.run(200);
		Host.choose("yellow");
		// Reading frames here throws away those drawn before the choice, so the next read holds
		// only frames drawn after it.
		host.frames();
		host.run(400);
		List<Host.Frame> yellow=host.frames();
		assertTrue(yellow.toString(), yellow.stream().allMatch(f -> f.picture.matches("b0\\d|bk\\d")));
		Host.choose("red");
		host.frames();
		host.run(400);
		List<Host.Frame> red=host.frames();
		assertTrue(red.toString(), red.stream().allMatch(f -> f.picture.matches("br\\d|bkr\\d")));
	}

	@Test
	public void aDestroyedEngineNoLongerLoadsTheChosenBug() throws Exception {
		Host host=new Host();
		host.show(true);
		// Reads the engine behind the binder and its loaded bug by reflection, to compare object
		// identity after the destroy.
		Object engine=ReflectionHelpers.getField(host.engine, "mEngine");
		Object loaded=ReflectionHelpers.getField(engine, "bug");
		host.destroy();
		Host.choose("yellow");
		assertSame(loaded, ReflectionHelpers.getField(engine, "bug"));
	}
}
