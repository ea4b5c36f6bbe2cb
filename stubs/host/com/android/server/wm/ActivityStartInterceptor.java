// Stand-in for system_server's com.android.server.wm.ActivityStartInterceptor (ModuleHostExample
// loads it in place of Robolectric's android-all copy): the intercept(Intent, ResolveInfo,
// ActivityInfo, String, ...) that AtmsSignatureResolver looks for. It keeps the intent it was
// given, as the real one does, and intercepts nothing.
package com.android.server.wm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

public class ActivityStartInterceptor {
    public int mUserId;
    public Intent mIntent;

    boolean intercept(Intent intent, ResolveInfo rInfo, ActivityInfo aInfo, String resolvedType,
            int realCallingPid, int realCallingUid) {
        mIntent = intent;
        return false;
    }
}
