/*
 * Shows a PIN entry dialog and answers the provider with the typed PIN. The positive button gets
 * no listener at build time and is wired once the dialog shows. A tap with an empty field marks
 * the field with an error and leaves the dialog open; a non-empty PIN goes through endDialog as
 * the PIN extra with RESULT_OK, which also finishes the activity.
 */
package ru.ZalteVio.JCSP.tools.common.window;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Ввод пин-кода. Пустой пин-код не принимается; OK отправляет введённый пин-код.
 */
public class CSPPin extends CSPDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no parent yet, because the view becomes the dialog's content through setView.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_csp_pin, null);
        EditText pinField = view.findViewById(R.id.etPinField);
        // A null listener still creates the OK button, which can only be fetched after show; the
        // real handler is attached in the show listener.
        AlertDialog dialog = newBuilder()
                .setTitle(R.string.EnterPassword)
                .setView(view)
                .setPositiveButton(R.string.Ok, null)
                .create();
        // The OK button's own listener keeps the dialog open when the PIN is empty.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    // The text is read at tap time, not when the dialog was built.
                    String pin = pinField.getText().toString();
                    if (pin.isEmpty()) {
                        // Returning here sends nothing, so the provider gets no answer until a PIN
                        // is typed or Cancel is chosen.
                        pinField.setError(getString(R.string.EnterPassword));
                        return;
                    }
                    Bundle data = new Bundle();
                    data.putString(PIN, pin);
                    endDialog(RESULT_OK, data);
                }));
        return dialog;
    }
}
