package com.renlero.icebridge.engines;

import android.content.Context;
import android.content.SharedPreferences;

public final class EngineManager {
    /**
     * Each call builds a new engine, so per-instance state such as the cached diagnostic is not
     * shared.
     */
    public static BaseEngine getEngine(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Work mode 1 selects the root engine; any other value uses IceBox.
        return preferences.getInt("work_mode", 0)
                == 1 ? new RootEngine(context) : new IceBoxEngine(context);
    }
}
