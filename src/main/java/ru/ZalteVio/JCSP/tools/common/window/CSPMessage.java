package ru.ZalteVio.JCSP.tools.common.window;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Сообщение криптопровайдера: текст MESSAGE, кнопки по флагам OK_ENABLED и CANCEL_ENABLED.
 * Без MESSAGE при FUN_RESULT 0x80090023 (носитель заполнен) показывается NoFreeSpace.
 */
public class CSPMessage extends CSPDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        // getString falls back to the default only when MESSAGE is absent or null. FUN_RESULT
        // reads as 0 when absent. −2146893789 is 0x80090023 − 2^32.
        AlertDialog.Builder builder = newBuilder()
                .setMessage(arguments.getString(MESSAGE, arguments.getLong(FUN_RESULT) == -2146893789L
                        ? getString(R.string.NoFreeSpace) : null));
        // OK shows unless OK_ENABLED is false.
        if (arguments.getBoolean(OK_ENABLED, true)) {
            builder.setPositiveButton(R.string.Ok, (dialog, which) -> endDialog(RESULT_OK, null));
        }
        return builder.create();
    }
}
