package kr.solbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kr.solbetix.mobile.webbridge.HybridFeatureFlags;
import kr.solbetix.mobile.webbridge.HybridWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void switchedOnDestinationOpensItsWebRouteAndSwitchedOffOneIsDisabled() {
        HybridFeatureFlags.setWebPeople(context, true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) launcher.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        // Chip first, then HOME, RECORD, KNOWLEDGE, PEOPLE, MORE.
        assertEquals(6, root.getChildCount());
        Button people = (Button) root.getChildAt(4);
        assertEquals("사람", people.getText().toString());
        assertTrue(people.performClick());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HybridWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("people", started.getStringExtra(HybridWebActivity.EXTRA_ROUTE));
        Button more = (Button) root.getChildAt(5);
        assertFalse(more.isEnabled());
        assertEquals("녹음 대기 · 업로드 대기 0개", ((TextView) root.getChildAt(0)).getText().toString());
    }

    @Test
    public void switchesDefaultAndChangeAsTheLauncherReadsThem() {
        assertTrue(HybridFeatureFlags.webHome(context));
        assertTrue(HybridFeatureFlags.webRecordings(context));
        assertFalse(HybridFeatureFlags.webKnowledge(context));
        assertFalse(HybridFeatureFlags.webPeople(context));
        assertFalse(HybridFeatureFlags.webMore(context));
        HybridFeatureFlags.setWebHome(context, false);
        HybridFeatureFlags.setWebKnowledge(context, true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(root.getChildAt(1).isEnabled());
        assertTrue(root.getChildAt(2).isEnabled());
        assertTrue(root.getChildAt(3).isEnabled());
    }
}
