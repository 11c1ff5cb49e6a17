package ru.ZalteVio.JCSP.tools.common.window;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Биологический датчик случайных чисел: пользователь нажимает на ячейку в bioFrameLayout, пока
 * шкала pbBioBar не заполнится. Каждое нажатие даёт байты из времени нажатия; собранные байты
 * отправляются провайдеру.
 */
public class CSPBio extends CSPDialog {
    /* Число нажатий, заполняющих шкалу */
    private static final int TAPS = 16;
    /**
     * Two bytes per tap, so 16 taps give 32 bytes.
     */
    private final ByteArrayOutputStream random = new ByteArrayOutputStream();
    private final SecureRandom placement = new SecureRandom();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_csp_bio, container, false);
        ViewGroup frame = view.findViewById(R.id.bioFrameLayout);
        ProgressBar bar = view.findViewById(R.id.pbBioBar);
        // The bar's max is TAPS, so the bar and the end check count the same taps.
        bar.setMax(TAPS);
        View cell = frame.getChildAt(0);
        cell.setOnClickListener(tapped -> onCellTapped(frame, cell, bar));
        View cancel = view.findViewById(R.id.btCancel);
        cancel.setVisibility(requireArguments().getBoolean(CANCEL_ENABLED, true) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(clicked -> endDialog(RESULT_CANCEL, null));
        return view;
    }

    private void onCellTapped(ViewGroup frame, View cell, ProgressBar bar) {
        long time = System.nanoTime();
        // write(int) keeps only the low 8 bits, so these two writes add the two lowest bytes of
        // the nanosecond time.
        random.write((int) time);
        random.write((int) (time >>> 8));
        bar.setProgress(bar.getProgress() + 1);
        // Sends on the 16th tap; endDialog also finishes the activity.
        if (bar.getProgress() >= TAPS) {
            Bundle data = new Bundle();
            data.putByteArray(BIO_RANDOM, random.toByteArray());
            endDialog(RESULT_OK, data);
            return;
        }
        // The cell moves to a new place, so that the next tap comes at a new time.
        cell.setX(placement.nextInt(Math.max(1, frame.getWidth() - cell.getWidth())));
        cell.setY(placement.nextInt(Math.max(1, frame.getHeight() - cell.getHeight())));
    }
}
