package ru.ZalteVio.JCSP.tools.common.window;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Базовый класс диалогов криптопровайдера. Ответ пользователя уходит провайдеру локальным
 * сообщением REQ_DIALOG, после чего активити закрывается.
 */
public abstract class CSPDialog extends DialogFragment implements DialogConstants {
    /* Версия протокола диалога */
    protected int currentVersion;
    /* Диалог завершён ответом пользователя */
    private boolean callingEndDialog;

    public void setCurrentVersion(int version) {
        currentVersion = version;
    }

    public boolean isCallingEndDialog() {
        return callingEndDialog;
    }

    /**
     * A builder with the Cancel button, which is there unless CANCEL_ENABLED is false; then the
     * dialog cannot be cancelled either.
     */
    protected AlertDialog.Builder newBuilder() {
        // An absent flag means enabled. When it is disabled, back and outside taps are ignored
        // too.
        boolean cancelEnabled = requireArguments().getBoolean(CANCEL_ENABLED, true);
        setCancelable(cancelEnabled);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (cancelEnabled) {
            builder.setNegativeButton(R.string.Cancel, (dialog, which) -> endDialog(RESULT_CANCEL, null));
        }
        return builder;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside sends the same cancel as the button.
        endDialog(RESULT_CANCEL, null);
    }

    /**
     * The one end path of every dialog: sends REQ_DIALOG with RESULT and the answer's data, marks
     * the dialog ended so that the activity sends no second cancel, and finishes the activity.
     */
    protected void endDialog(int result, Bundle data) {
        // Set before finish, so that the activity sees the dialog answered and sends no second
        // cancel.
        callingEndDialog = true;
        Intent intent = new Intent(REQ_DIALOG);
        if (data != null) {
            intent.putExtras(data);
        }
        // Put after the data, so a RESULT key in the data cannot override the result.
        intent.putExtra(RESULT, result);
        // requireContext and requireActivity throw if the fragment is no longer attached.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        requireActivity().finish();
    }
}
