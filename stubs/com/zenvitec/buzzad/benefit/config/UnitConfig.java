// Stand-in for the feed and pop library's unit configuration type: a unit id, an optional launcher, an init hook.
package com.zenvitec.buzzad.benefit.config;

import android.content.Context;

import com.zenvitec.buzzad.benefit.presentation.Launcher;

public interface UnitConfig {
    String getUnitId();

    /** Where the unit's feed is placed; null for a unit without a container of its own. */
    default Launcher getLauncher() {
        return null;
    }

    default void onInitialized(Context context) {
    }
}
