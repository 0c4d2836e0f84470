package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric's activity shadow leaves out for activities embedded by
 * LocalActivityManager (the calendar screens' month, week and day pages): as on a device, an
 * embedded activity's parent is the one that the platform gave it, and its finish() goes to that
 * parent. An activity group answers its current activity from its LocalActivityManager, as on a
 * device. Registered for all runs in robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}

	@Implementation
	@Override
	protected void finish() {
		super.finish();
		if (getParent() != null) {
			getParent().finishFromChild(real);
		}
	}

	/** Activity groups get the same shadow, in place of Robolectric's own. */
	@Implements(ActivityGroup.class)
	public static class Group extends HostActivityShadow {
	}
}
