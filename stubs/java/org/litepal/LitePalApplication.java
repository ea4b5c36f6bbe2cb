// Stand-in for LitePal's org.litepal.LitePalApplication, not served by any registry here: the
// Application that hands LitePal its Context at start-up.
package org.litepal;

import android.app.Application;

public class LitePalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }
}
