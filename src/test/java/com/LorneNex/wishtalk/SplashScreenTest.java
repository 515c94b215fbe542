package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherShowsNoSplashWithoutImageOrPage() {
        Settings launcher = Robolectric.buildActivity(Settings.class).setup().get();
        for (Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null; )
            assertFalse(SplashScreen.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void splashStaysItsDisplayTimeAndIgnoresBack() {
        // as CommonGui.showSplashScreen starts it when the brand has a splash
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("displaytime", "2000");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("no splash image here: the page view", View.VISIBLE, splash.findViewById(R.id.splash_webview).getVisibility());
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(splash.isFinishing());
    }
}
