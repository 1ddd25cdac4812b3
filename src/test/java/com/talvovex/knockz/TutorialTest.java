/*
 * Drives the tutorial screen through its entrance animation, its button's touch handling and the
 * licence dialog, and reads the outcome from the default shared preferences. Each test opens a
 * fresh Tutorial in setup, so "eula" and "tut_3" start unset unless a test commits them. Time and
 * posted work only advance when a test idles the main looper.
 */
package com.talvovex.knockz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The tutorial, its button and the licence dialog. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private Tutorial tutorial;
    private SharedPreferences prefs;

    @Before
    public void open() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
    }

    private void touch(int action) {
        // All times and coordinates are zero; dispatching straight to btn2 runs its touch handling
        // without a window hit test.
        tutorial.btn2.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private int buttonColour() {
        // The cast fails if the button's background is anything but a plain colour.
        return ((ColorDrawable) tutorial.btn2.getBackground()).getColor();
    }

    @Test
    public void animationChainEndsWithTheButtonShownAndLabelledByTheLicenceState() {
        assertEquals(0f, tutorial.btn2.getAlpha(), 0f);
        assertEquals(tutorial.getString(R.string.eula_title), tutorial.btn2.getText().toString());

        // Eight seconds of looper time runs the whole animation chain; before it the button is
        // transparent and labelled with the licence title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, tutorial.btn2.getVisibility());
        assertEquals(1f, tutorial.btn2.getAlpha(), 0f);
        assertEquals(0f, tutorial.btn2.getTranslationY(), 0f);
        assertEquals(1f, tutorial.mImageView.getAlpha(), 0f);
        assertEquals(255, tutorial.mImageView.getImageAlpha());

        // The label is expected to switch to tut_next as soon as the preference commits, with no
        // further touch.
        prefs.edit().putBoolean("eula", true).commit();
        assertEquals(tutorial.getString(R.string.tut_next), tutorial.btn2.getText().toString());
    }

    @Test
    public void releaseOpensTheLicenceUntilAccepted() {
        // Pressing shows colMain_1 and releasing restores colMain; with "eula" unset, the release
        // opens a licence dialog that cannot be cancelled.
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(tutorial.getColor(R.color.colMain_1), buttonColour());
        touch(MotionEvent.ACTION_UP);
        assertEquals(tutorial.getColor(R.color.colMain), buttonColour());

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(refused).isCancelable());
        assertEquals(tutorial.getString(R.string.eula_head), shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal posted by the button click run before the dialog state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refused.isShowing());
        assertFalse(prefs.getBoolean("eula", false));
        assertFalse(tutorial.isFinishing());

        // A second release opens a new dialog; accepting it sets "eula" and relabels the button
        // but leaves "tut_3" unset.
        touch(MotionEvent.ACTION_UP);
        AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();
        accepted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("eula", false));
        assertEquals(tutorial.getString(R.string.tut_next), tutorial.btn2.getText().toString());
        assertFalse(prefs.getBoolean("tut_3", false));
    }

    @Test
    public void releaseOnceAcceptedRecordsTheTutorialAndCloses() {
        // Once the licence is accepted, a single release records "tut_3" and finishes, which is
        // the state StartTest's later-run case starts from.
        prefs.edit().putBoolean("eula", true).commit();
        touch(MotionEvent.ACTION_UP);
        assertTrue(prefs.getBoolean("tut_3", false));
        assertTrue(tutorial.isFinishing());
    }
}
