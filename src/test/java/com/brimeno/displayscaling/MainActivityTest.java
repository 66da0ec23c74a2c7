/*
 * Robolectric tests for MainActivity, which on create must finish and either open the display
 * scaling screen in a settings package or show a toast. When that fails it falls back to another
 * package that handles the settings action. Its static helpers verifySignature, xorWithKey and
 * decryptWithKey are tested directly. Every launch builds a fresh activity, while signers and
 * registered activities stay on the shared application's package manager.
 */
package com.brimeno.displayscaling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Class name of the target screen, used as the component class in each settings package.
     */
    private final String screen = app.getString(R.string.intent_display_scaling);

    /** Launches, checks that it finishes and returns the activity it started, if any. */
    private Intent launch() {
        // Only create() runs, so the activity must already be finishing after onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        // Returns null when the activity started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void setSigners(Signature... signers) {
        // Overwrites the signatures the shadow package manager reports for this app, which both
        // verifySignature and launch then read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signers;
    }

    @Test
    public void launchOpensDisplayScalingInSettingsAndFinishes() {
        assertEquals(new ComponentName("com.android.settings", screen), launch().getComponent());
    }

    @Test
    public void fallsBackToSecondPackageThenSaysNotSupported() {
        // Makes starting an unregistered activity fail, so the default settings component is
        // refused and the fallback path runs.
        shadowOf(app).checkActivities(true);
        ComponentName fallback = new ComponentName("com.vendor.settings", screen);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fallback);
        IntentFilter settings = new IntentFilter("android.settings.SETTINGS");
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(fallback, settings);
        Intent started = launch();
        assertEquals(fallback, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the fallback gone no target remains, so nothing starts and the not_supported toast
        // appears.
        shadowOf(app.getPackageManager()).removeActivity(fallback);
        assertNull(launch());
        assertEquals(app.getString(R.string.not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signatureCheckRefusesForeignManyOrNoSigners() {
        Signature foreign = new Signature("0102030405");
        // Two foreign signers and no signers both return 1; a single foreign signer blocks launch
        // with the tampered toast.
        setSigners(foreign, foreign);
        assertEquals(1, MainActivity.verifySignature(app));
        setSigners();
        assertEquals(1, MainActivity.verifySignature(app));
        setSigners(foreign);
        assertNull(launch());
        assertEquals(app.getString(R.string.tampered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void xorKeyRepeatsAndDecryptUndoesBase64OfXor() {
        char[] key = {'k', 'e', 'y'};
        String encoded = MainActivity.xorWithKey("abcd", key);
        // The key repeats: index 1 uses 'e', and index 3 wraps to key[0] 'k' since 3 mod 3 is 0.
        assertEquals('b' ^ 'e', encoded.charAt(1));
        assertEquals('d' ^ 'k', encoded.charAt(3));
        assertEquals("abcd", MainActivity.xorWithKey(encoded, key));
        assertEquals("abcd", MainActivity.decryptWithKey(Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP), key));
    }
}
