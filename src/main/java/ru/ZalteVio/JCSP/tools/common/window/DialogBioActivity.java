package ru.ZalteVio.JCSP.tools.common.window;

import android.os.Bundle;
import android.util.Log;

import ru.ZalteVio.JCSP.CSPInternalConfig;
import ru.weldavel.cbrpm.zaltevio.R;

/**
 * Класс диалогового окна для ввода информации в виде биометрических данных
 */
public class DialogBioActivity extends CSPDialogActivity {

    /**
     * Обработчик создания. Производит обработку входящих параметров, запускает диалоговое окно.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        // Обязательный вызов базового класса.
        super.onCreate (savedInstanceState);

        // No dialog is created unless the CSP config is initiated.
        if (!CSPInternalConfig.isInitiated())
            return;

        Bundle parameterBundle = getIntent().getExtras();
        if (parameterBundle == null)
            return;

        // Создаем диалоговое окно.
        dialogFragment = new CSPBio();
        dialogFragment.setCurrentVersion(4);
        // The cancel flag goes into the bundle before setArguments so the fragment sees it.
        parameterBundle.putBoolean(CANCEL_ENABLED, true);
        dialogFragment.setArguments(parameterBundle);

        // The fragment is placed into R.id.emptyLayout inside the activity instead of being shown
        // as a separate dialog window.
        getSupportFragmentManager().beginTransaction().replace(R.id.emptyLayout, dialogFragment).commit();
        Log.v("CSP_DIALOG", "Dialog is being shown...");
    }
}
