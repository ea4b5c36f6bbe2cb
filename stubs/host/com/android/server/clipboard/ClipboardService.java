// Stand-in for system_server's com.android.server.clipboard.ClipboardService (ModuleHostExample
// loads it in place of Robolectric's android-all copy): a setPrimaryClip(ClipData, ...) taking the
// user id as the first int after the clip, which is how IceBridgeModule finds and reads it.
package com.android.server.clipboard;

import android.content.ClipData;

public class ClipboardService {
    /**
     * The body is empty here; system_server's setPrimaryClip stores the clip.
     */
    void setPrimaryClip(ClipData clip, String callingPackage, int userId) {
    }
}
