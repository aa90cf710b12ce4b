package ralrero.si.ladybug;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The wallpaper's settings screen, opened by the wallpaper picker: it chooses the bug_type that WallPaper reads. */
public class BugSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(WallPaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.bug_settings);
	}
}
