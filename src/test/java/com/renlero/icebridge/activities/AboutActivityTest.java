/*
 * Robolectric tests that start AboutActivity and BridgePreferencesActivity, call AppStart.settle
 * and compare the texts that ScreenText collects from the window. The about test also taps the
 * source-code entry and checks that a VIEW intent for the project page is started.
 */
package com.renlero.icebridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The about page and the retired bridge settings page. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutShowsVersionAndOpensSource() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppStart.settle();
        List<String> shown = ScreenText.of(about);
        // containsAll ignores order and any extra texts, and the full list is printed in the
        // failure message.
        assertTrue(shown.toString(), shown.containsAll(List.of("关于", "IceBridge", "作者", "版本", "0.0.79", "使用说明")));

        assertTrue(ScreenText.tap(about.getWindow().getDecorView(), "GitHub 源码"));
        AppStart.settle();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://github.example/example-author/IceBridge", browser.getDataString());
    }

    @Test
    public void retiredBridgeSettingsShowsItsTitle() throws Exception {
        BridgePreferencesActivity page = Robolectric.buildActivity(BridgePreferencesActivity.class).setup().get();
        AppStart.settle();
        // assertEquals on the whole list means the retired page must show its title and nothing
        // else.
        assertEquals(List.of("桥接设置"), ScreenText.of(page));
    }
}
