package com.sellalor.wificall;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost as the platform runs it (set in robolectric.properties for every test): Robolectric's own shadow looks for
 * the tab widget among the activity's views, so a TabHost inflated on its own (the emoji keyboard) has none.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {
    /** The tab's indicator and content as the platform keeps them. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }
}
