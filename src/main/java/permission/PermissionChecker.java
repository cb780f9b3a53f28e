package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks runtime permissions and asks for missing ones. A request reports granted at once when
 * every permission is held; otherwise it asks the system and reports denied, so the caller asks
 * again once the user has granted it.
 */
public class PermissionChecker {
	public interface Action {
		void onAction(List<String> permissions);
	}

	private final Activity activity;
	private String[] permissions = new String[0];
	private Action granted;
	private Action denied;

	private PermissionChecker(Activity activity) {
		this.activity = activity;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static PermissionChecker with(Activity activity) {
		return new PermissionChecker(activity);
	}

	public PermissionChecker request() {
		return this;
	}

	public PermissionChecker permission(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public PermissionChecker onGranted(Action action) {
		granted = action;
		return this;
	}

	public PermissionChecker onDenied(Action action) {
		denied = action;
		return this;
	}

	public void start() {
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (!hasPermission(activity, p)) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			if (granted != null) {
				granted.onAction(Arrays.asList(permissions));
			}
			return;
		}
		activity.requestPermissions(missing.toArray(new String[0]), 0);
		if (denied != null) {
			denied.onAction(missing);
		}
	}
}
