package com.renlero.icebridge.activities;

import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;
import com.renlero.icebridge.host.StandInDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class T1DebugTest {
    @Test
    public void dump() throws Exception {
        StandInDevice.install();
        RuleConfigActivity a = Robolectric.buildActivity(RuleConfigActivity.class).setup().get();
        AppStart.settle();
        System.out.println("TEXTS " + ScreenText.of(a));
        dumpView(a.getWindow().getDecorView(), "");
        ScreenText.tap(a.getWindow().getDecorView(), "+");
        AppStart.settle();
        System.out.println("DIALOG " + ScreenText.ofDialog());
        dumpView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
    }

    static void dumpView(View v, String ind) {
        int[] at = new int[2]; v.getLocationInWindow(at);
        System.out.println("V" + ind + v.getClass().getSimpleName() + " cd=" + v.getContentDescription() + " at=" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof RootForTest) dumpNode(((RootForTest) v).getSemanticsOwner().getUnmergedRootSemanticsNode(), ind + "  ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dumpView(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void dumpNode(SemanticsNode n, String ind) {
        System.out.println("N" + ind + n.getId() + " " + n.getBoundsInWindow() + " " + n.getConfig());
        for (SemanticsNode c : n.getChildren()) dumpNode(c, ind + "  ");
    }
}
