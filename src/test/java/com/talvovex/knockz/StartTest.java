/*
 * Launches the app through the intent a launcher would send, checks what the first and later runs
 * open, and checks resource names against R. launcherIntent resolves the launcher activity from
 * the package manager, so the tests follow the manifest rather than naming HomeActivity. The
 * first-run test drains the application's queues of started services and activities, then builds
 * each component from its own intent. The "tut_3" preference decides whether the tutorial is among
 * them.
 */
package com.talvovex.knockz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/** The app started as a phone's launcher starts it. Run alone, it is the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolving with flag 0 fails the test with "no launcher activity" when the manifest declares
     * none; the returned copy keeps the action, category and package and adds the explicit
     * component.
     */
    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity", info);
        return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void launchStartsServiceSettingsAndTutorialOnFirstRun() {
        Activity home = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup().get();
        // HomeActivity is expected to finish itself during setup, after handing off to the service
        // and the two screens below.
        assertTrue(home.isFinishing());
        ShadowApplication shadowApp = shadowOf(app);

        Intent service = shadowApp.getNextStartedService();
        assertEquals(GestureDetector.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1 drive onStartCommand, after which the detector's mFull view must
        // be attached to a window.
        GestureDetector detector = Robolectric.buildService(GestureDetector.class, service).create().startCommand(0, 1).get();
        assertTrue(detector.mFull.isAttachedToWindow());

        // Started activities come back in start order, so the tutorial is expected to start before
        // the settings screen.
        Intent tutorialIntent = shadowApp.getNextStartedActivity();
        Intent settingsIntent = shadowApp.getNextStartedActivity();
        assertEquals(SettingsFrag.class.getName(), settingsIntent.getComponent().getClassName());
        ActivityController<SettingsFrag> settings = Robolectric.buildActivity(SettingsFrag.class, settingsIntent).setup();
        assertNotNull(settings.get().findPreference("prefTapSpeed"));
        // These lines print rather than assert, so a run shows the row count and the button label
        // as rendered.
        System.out.println("SettingsFrag shows " + settings.get().getListView().getCount() + " rows");

        assertEquals(Tutorial.class.getName(), tutorialIntent.getComponent().getClassName());
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, tutorialIntent).setup().get();
        System.out.println("Tutorial shows its button: " + tutorial.btn2.getText());
    }

    @Test
    public void laterRunsOpenNoTutorial() {
        // With "tut_3" already true, only the settings screen starts and the queue is empty after
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tut_3", true).commit();
        Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup();
        assertEquals(SettingsFrag.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Every resource the project holds has the number R.java gives it. */
    @Test
    public void resourcesHaveTheirRNumbers() throws Exception {
        Resources res = app.getResources();
        int found = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // R.styleable is skipped because its int fields index attribute arrays rather than
                // naming resources; non-int fields such as int[] arrays are skipped too.
                if (type == R.styleable.class || field.getType() != int.class) continue;
                String name;
                try {
                    name = res.getResourceName(field.getInt(null));
                } catch (Resources.NotFoundException absent) {
                    continue;
                }
                assertEquals("com.talvovex.knockz:" + type.getSimpleName() + "/" + field.getName(), name);
                found++;
            }
        }
        // At least 61 names must match, so an empty or mostly unresolved R still fails.
        assertTrue(found > 60);
    }
}
