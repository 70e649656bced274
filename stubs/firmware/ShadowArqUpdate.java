package firmware;

import android.witsi.arq.ArqUpdate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN, not the terminal's code: the firmware's native update lock behind
 * android.witsi.arq.ArqUpdate, as a Robolectric shadow. It hands out a new handle for each lock
 * and takes a held one back (0), refusing one it does not hold (-1).
 */
@Implements(value = ArqUpdate.class, isInAndroidSdk = false)
public class ShadowArqUpdate {
	public static Set<Integer> held = new HashSet<>();
	private static int next = 3;

	/** Forgets what was kept; the host calls it before each run. */
	public static void reset() {
		held = new HashSet<>();
		next = 3;
	}

	@Implementation
	protected static int _get_rdp_update_lock() {
		held.add(next);
		return next++;
	}

	@Implementation
	protected static int _release_rdp_update_lock(int updateFd) {
		return held.remove(updateFd) ? 0 : -1;
	}
}
