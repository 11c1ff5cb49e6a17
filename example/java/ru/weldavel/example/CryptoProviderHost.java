/*
 * Drives the provider's dialog activities the way the provider would. Each start passes a request
 * Bundle, the test acts on the shown dialog through its views, and a local broadcast receiver
 * prints every REQ_DIALOG answer. Every start and click is followed by idling the main looper,
 * because dialogs show and local broadcasts arrive through posted work. NCSPConfig.init runs
 * first; without it the activity shows an interrupted-operation message instead of the requested
 * dialog. The four requests run in order in one test, and the device parameters are printed last.
 */
package ru.weldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ru.ZalteVio.JCSP.NCSPConfig;
import ru.ZalteVio.JCSP.tools.common.window.DialogActivity;
import ru.ZalteVio.JCSP.tools.common.window.DialogBioActivity;
import ru.ZalteVio.JCSP.tools.common.window.DialogConstants;
import ru.alrotia.cbrpm_tools.CbrpmTools;
import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Plays the crypto provider: starts its dialog activities with the extras they read, plays the
 * user and prints each REQ_DIALOG answer; then reads device parameters as its native library does.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoProviderHost implements DialogConstants {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // init stores the application context and answers 0, so this prints 0.
        System.out.println("provider: NCSPConfig.init -> " + NCSPConfig.init(context));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Answers sent by CSPDialog.endDialog always carry at least RESULT, so their
                // extras are not null.
                Bundle extras = intent.getExtras();
                StringBuilder answer = new StringBuilder("provider <- " + intent.getAction());
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // Byte arrays such as BIO_RANDOM are printed element by element; other values
                    // use their own toString.
                    answer.append(' ').append(key).append('=')
                            .append(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
                }
                System.out.println(answer);
            }
        }, new IntentFilter(REQ_DIALOG));

        System.out.println("provider -> DialogActivity: PIN request; the user types 1234 and taps OK");
        // PIN_TYPE 0 with FUN_RESULT 0 brings up the PIN entry dialog, whose OK sends PIN=1234
        // with RESULT 0.
        start(DialogActivity.class, request(0));
        ((EditText) dialog().findViewById(R.id.etPinField)).setText("1234");
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));

        System.out.println("provider -> DialogActivity: PIN_TYPE -1 message; the user taps OK");
        Bundle message = request(-1);
        message.putString(MESSAGE, "Носитель вставлен");
        start(DialogActivity.class, message);
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));

        System.out.println("provider -> DialogActivity: PIN_TYPE -3 reader choice; the user picks the second");
        Bundle readers = request(-3);
        readers.putStringArray(READERS, new String[]{"HDIMAGE", "Aktiv Rutoken ECP"});
        start(DialogActivity.class, readers);
        // The first reader is checked when the list is built, so this tap on the second child is
        // what makes READER the second name.
        click(((ViewGroup) dialog().findViewById(R.id.mainLayout)).getChildAt(1));
        click(dialog().getButton(Dialog.BUTTON_POSITIVE));

        System.out.println("provider -> DialogBioActivity: biometric random; the user taps the cell");
        // The biometric activity shows its cell in its own layout and not as a dialog, so the view
        // is looked up on the activity.
        DialogBioActivity bio = start(DialogBioActivity.class, request(0));
        ViewGroup cells = bio.findViewById(R.id.bioFrameLayout);
        // Each tap advances the bar; when it is full the answer with BIO_RANDOM is sent and the
        // activity finishes, which ends the loop.
        while (!bio.isFinishing()) {
            click(cells.getChildAt(0));
        }

        for (String param : new String[]{"Build_MANUFACTURER", "OS_Name", "Screen_Resolution", "Time_zone"}) {
            System.out.println("provider: getSystemValueByParam(" + param + ") -> "
                    + CbrpmTools.getSystemValueByParam(param));
        }
    }

    private static Bundle request(int pinType) {
        Bundle extras = new Bundle();
        extras.putInt(PIN_TYPE, pinType);
        // FUN_RESULT is put as a long because the message dialog reads it with getLong; an int
        // under that key would read as 0.
        extras.putLong(FUN_RESULT, 0);
        return extras;
    }

    private static <T extends android.app.Activity> T start(Class<T> activity, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras);
        // setup() runs the activity through create, start and resume, and the idle that follows
        // runs the posted work that shows the dialog.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static AlertDialog dialog() {
        // This is the latest dialog shown in the process; each provider dialog used here is built
        // as an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        view.performClick();
        // LocalBroadcastManager delivers from the main looper, so without this idle the receiver
        // would not yet have printed the answer.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
