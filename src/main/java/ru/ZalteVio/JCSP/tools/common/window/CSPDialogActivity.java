package ru.ZalteVio.JCSP.tools.common.window;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.ZalteVio.JCSP.CSPInternalConfig;
import ru.ZalteVio.JCSP.tools.common.window.id.IDialogId;
import ru.alrotia.ACSP.tools.common.CSPNotificationManager;
import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Класс, хранящий активити с фрагментом диалога
 */
public  class    CSPDialogActivity   extends AppCompatActivity
                                    implements IDialogId, DialogConstants {
    /* Диалог */
    protected CSPDialog dialogFragment;

    /**
     * Метод для создания Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any dialog is shown, so the fragment has a host view.
        setContentView(R.layout.activity_dialog);
        /* Обязательно удаляем уведомление, появившееся в центре уведомлений */
        CSPNotificationManager.deleteCSPNotification(this,
                this.getSystemService(NotificationManager.class));
        /* Если клиент прервал приложение в момент диалога*/
        if(!CSPInternalConfig.isInitiated()) {
            // When the provider is not initiated, a fixed message dialog with only OK is shown
            // instead of a requested dialog.
            final String message = getString(R.string.InterruptedCSPOperation);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE, message);
            bundle.putBoolean(CANCEL_ENABLED, false);
            bundle.putBoolean(OK_ENABLED, true);
            CSPMessage dialog = new CSPMessage();
            // Version 4 is passed to the message dialog as is.
            dialog.setCurrentVersion(4);
            dialog.setArguments(bundle);
            dialogFragment = dialog;
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Метод для уничтожения Activity
     */
    @Override
    protected  void onDestroy() {
        // The cancel broadcast is sent only when a dialog fragment exists and has not already
        // finished through its own end path, so a result is never reported twice, and not when a
        // configuration change recreates the activity with its dialog.
        super.onDestroy();
        if (null != dialogFragment && !isChangingConfigurations()) {
            if (!dialogFragment.isCallingEndDialog()) {
                /* Отправляем сообщение об отмене джаве*/
                final Intent intent = new Intent(REQ_DIALOG);
                intent.putExtra(RESULT, RESULT_CANCEL);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
}
