package com.fw.gps.iottracking2;

import android.app.ApplicationPackageManager;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tab screens (HOST.md): Robolectric's own TabActivity, TabHost and TabSpec shadows
 * never start a tab's activity; these let the real classes run, and LocalActivityManager gets what it
 * needs on SDK 35. Use with {@code @Config(shadows = {TabShadows.RealTabActivity.class, ...})} and call
 * {@link #install()} before the first tab screen starts.
 */
public class TabShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SandboxPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected String getSdkSandboxPackageName() {
            return "com.android.sdksandbox";
        }
    }

    public static void install() {
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
                RuntimeEnvironment.getApplication().getBaseContext());
    }
}
