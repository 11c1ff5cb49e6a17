/*
 * Starts DialogActivity and DialogBioActivity with request extras and checks the REQ_DIALOG
 * broadcasts collected in results. From them each test checks which dialog was shown, what it
 * answered, and that each request got exactly one answer. Before each test, setUp initiates the
 * provider and registers the collecting receiver. start, click and idle drive the main looper so
 * that dialogs appear and broadcasts arrive before the assertions. onlyResult is the common check:
 * one broadcast carrying the expected RESULT.
 */
package ru.ZalteVio.JCSP.tools.common.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ZalteVio.JCSP.CSPInternalConfig;
import ru.ZalteVio.JCSP.NCSPConfig;
import ru.weldavel.cbrpm.zaltevio.R;

/**
 * The dialogs as the crypto provider starts them: an Intent with extras, the answer as the local
 * broadcast REQ_DIALOG.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest implements DialogConstants {
    /**
     * Filled by the receiver on the main looper, so it is read only after an idle.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Without init the activity shows the interrupted-operation message instead of the
        // requested dialog, as the last test checks.
        NCSPConfig.init(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(REQ_DIALOG));
    }

    private <T extends Activity> ActivityController<T> start(Class<T> activity, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    private static Bundle extras(int pinType, long funResult) {
        Bundle extras = new Bundle();
        extras.putInt(PIN_TYPE, pinType);
        // Put as a long, the type the message dialog reads FUN_RESULT with.
        extras.putLong(FUN_RESULT, funResult);
        return extras;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private Intent onlyResult(int expected) {
        assertEquals(1, results.size());
        // -1 is neither RESULT_OK nor RESULT_CANCEL, so a broadcast without RESULT fails here.
        assertEquals(expected, results.get(0).getIntExtra(RESULT, -1));
        return results.get(0);
    }

    @Test
    public void pinIsSentBackAndAnEmptyPinIsRefused() {
        ActivityController<DialogActivity> controller = start(DialogActivity.class, extras(0, 0));
        Button ok = dialog().getButton(Dialog.BUTTON_POSITIVE);
        // With the PIN still empty, the field gets an error and nothing is sent.
        click(ok);
        EditText pinField = dialog().findViewById(R.id.etPinField);
        assertNotNull(pinField.getError());
        assertTrue(results.isEmpty());

        pinField.setText("1234");
        // The same button object is used again because the dialog stayed open.
        click(ok);
        assertEquals("1234", onlyResult(RESULT_OK).getStringExtra(PIN));
        assertTrue(controller.get().isFinishing());
        // Destroying after the answer adds no cancel, because endDialog marked the dialog ended,
        // so the count stays at one.
        controller.destroy();
        idle();
        assertEquals(1, results.size());
    }

    @Test
    public void cancelIsSentOnceAlsoWhenTheActivityGoesAway() {
        ActivityController<DialogActivity> controller = start(DialogActivity.class, extras(0, 0));
        // An explicit Cancel followed by destroy must still produce one broadcast, not two.
        click(dialog().getButton(Dialog.BUTTON_NEGATIVE));
        controller.destroy();
        idle();
        onlyResult(RESULT_CANCEL);

        results.clear();
        // Destroyed without any tap, so the single cancel comes from the activity going away.
        start(DialogActivity.class, extras(0, 0)).destroy();
        idle();
        onlyResult(RESULT_CANCEL);

        // Turning the device keeps the activity and its dialog: no cancel, and one PIN.
        results.clear();
        controller = start(DialogActivity.class, extras(0, 0));
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
        assertTrue(results.isEmpty());
        // A switch to night mode recreates the activity; the dialog is still there: no cancel.
        Configuration night = new Configuration(landscape);
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        idle();
        assertTrue(results.isEmpty());
        ((EditText) dialog().findViewById(R.id.etPinField)).setText("1234");
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));
        controller.destroy();
        idle();
        assertEquals("1234", onlyResult(RESULT_OK).getStringExtra(PIN));
    }

    @Test
    public void messageButtonsFollowTheFlags() {
        // PIN_TYPE -1 selects the message dialog; with no OK_ENABLED or CANCEL_ENABLED extras,
        // both buttons stay visible.
        Bundle extras = extras(-1, 0);
        extras.putString(MESSAGE, "Вставьте носитель");
        start(DialogActivity.class, extras);
        assertEquals("Вставьте носитель",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, dialog().getButton(Dialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog().getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));
        onlyResult(RESULT_OK);
    }

    @Test
    public void fullTokenShowsAMessageWithOkOff() {
        // -2146893789 is 0x80090023 read as a signed 32-bit value, the FUN_RESULT for which the
        // message dialog shows NoFreeSpace. With it, even PIN_TYPE 0 shows that message and no PIN
        // field.
        start(DialogActivity.class, extras(0, -2146893789L));
        assertNull(dialog().findViewById(R.id.etPinField));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NoFreeSpace),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button exists but is GONE, as AlertDialog hides a button it was given no
        // text for.
        assertEquals(View.GONE, dialog().getButton(Dialog.BUTTON_POSITIVE).getVisibility());
        click(dialog().getButton(Dialog.BUTTON_NEGATIVE));
        onlyResult(RESULT_CANCEL);
    }

    @Test
    public void readerChoiceIsSentBack() {
        Bundle extras = extras(-3, 0);
        extras.putStringArray(READERS, new String[]{"HDIMAGE", "Aktiv Rutoken"});
        start(DialogActivity.class, extras);
        ViewGroup readers = dialog().findViewById(R.id.mainLayout);
        assertEquals(2, readers.getChildCount());
        // The first reader is preselected, so the second must be tapped before READER changes.
        click(readers.getChildAt(1));
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));
        assertEquals("Aktiv Rutoken", onlyResult(RESULT_OK).getStringExtra(READER));
    }

    @Test
    public void bioDialogStandsInEmptyLayoutAndSendsTheCollectedRandom() {
        DialogBioActivity activity = start(DialogBioActivity.class, extras(0, 0)).get();
        ViewGroup emptyLayout = activity.findViewById(R.id.emptyLayout);
        ViewGroup cells = emptyLayout.findViewById(R.id.bioFrameLayout);
        assertNotNull(cells);
        // The biometric view sits in the activity's layout, so no dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog());
        // Taps continue until the answer arrives: CSPBio's 16 taps at two bytes each give the 32
        // bytes checked below.
        while (results.isEmpty()) {
            click(cells.getChildAt(0));
        }
        byte[] random = onlyResult(RESULT_OK).getByteArrayExtra(BIO_RANDOM);
        assertEquals(32, random.length);
        // Rules out an array that was sized but never filled.
        assertFalse(Arrays.equals(new byte[32], random));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interruptedOperationIsShownWhenTheProviderIsNotInitiated() throws Exception {
        // The static field is cleared by reflection to make the provider look uninitiated; setUp's
        // init sets it again for the next test.
        Field context = CSPInternalConfig.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, null);
        start(DialogActivity.class, extras(0, 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.InterruptedCSPOperation),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Only OK is offered, and it answers RESULT_OK.
        assertEquals(View.GONE, dialog().getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));
        onlyResult(RESULT_OK);
    }
}
