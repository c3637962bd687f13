// Stand-in for androidx.core.app.NavUtils: the parent activity an activity names in the manifest.
package androidx.core.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class NavUtils {
    public static final String PARENT_ACTIVITY = "android.support.PARENT_ACTIVITY";

    private NavUtils() {
    }

    public static Intent getParentActivityIntent(Context context, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        String parentActivity = getParentActivityName(context, componentName);
        if (parentActivity == null) return null;
        ComponentName target = new ComponentName(componentName.getPackageName(), parentActivity);
        String grandparent = getParentActivityName(context, target);
        return grandparent == null ? Intent.makeMainActivity(target) : new Intent().setComponent(target);
    }

    public static Intent getParentActivityIntent(Activity activity) {
        try {
            return getParentActivityIntent(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            // The real NavUtils first asks the activity for its own parent intent and, when the
            // parent named in the manifest can't be found, logs and returns null; this stub skips
            // that first step and throws.
            throw new IllegalArgumentException(e);
        }
    }

    public static String getParentActivityName(Context context, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        ActivityInfo info = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
        String parent = info.parentActivityName;
        if (parent == null && info.metaData != null) parent = info.metaData.getString(PARENT_ACTIVITY);
        if (parent != null && parent.charAt(0) == '.') parent = context.getPackageName() + parent;
        return parent;
    }
}
