package cn.com.lorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.ui.activity.WelcomeGuideActivity;
import cn.com.lorlatra.ui.activity.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndFirstLaunchOpensTheGuide() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Yoren);
        assertNotNull(Yoren.Companion.getContext());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeGuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
