/*
 * Shows the names from READERS as a single-choice list of checked items and answers the chosen one
 * as READER with RESULT_OK. selectedReader is the state shared by the item clicks and the OK
 * button. The first item is checked while the list is built, every tap moves the check, and OK
 * sends whatever is selected at that moment.
 */
package ru.ZalteVio.JCSP.tools.common.window;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Выбор считывателя из списка READERS; OK отправляет выбранный считыватель.
 */
public class CSPSelectReader extends CSPDialog {
    private String selectedReader;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View view = inflater.inflate(R.layout.fragment_csp_select_reader, null);
        ViewGroup mainLayout = view.findViewById(R.id.mainLayout);
        String[] readers = requireArguments().getStringArray(READERS);
        // Without READERS the list is empty, nothing is selected, and OK sends READER as null.
        for (String reader : readers == null ? new String[0] : readers) {
            // Inflated against mainLayout for its layout parameters but not attached, because
            // addView follows.
            CheckedTextView item = (CheckedTextView) inflater.inflate(R.layout.reader_item, mainLayout, false);
            item.setText(reader);
            item.setOnClickListener(clicked -> select(mainLayout, item, reader));
            mainLayout.addView(item);
            // Only the first reader is preselected: with HDIMAGE and Aktiv Rutoken, HDIMAGE stays
            // checked until another item is tapped.
            if (selectedReader == null) {
                select(mainLayout, item, reader);
            }
        }
        return newBuilder()
                .setTitle(R.string.SelectCarrier)
                .setView(view)
                .setPositiveButton(R.string.Ok, (dialog, which) -> {
                    Bundle data = new Bundle();
                    data.putString(READER, selectedReader);
                    endDialog(RESULT_OK, data);
                })
                .create();
    }

    private void select(ViewGroup mainLayout, CheckedTextView item, String reader) {
        // Every child is unchecked first so that exactly one item stays checked; the cast requires
        // mainLayout to hold only these items.
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            ((CheckedTextView) mainLayout.getChildAt(i)).setChecked(false);
        }
        item.setChecked(true);
        selectedReader = reader;
    }
}
