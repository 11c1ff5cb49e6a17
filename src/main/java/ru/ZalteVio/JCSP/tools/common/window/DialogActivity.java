/*
 * Picks and shows an input dialog for a request passed in the launching intent. After the base
 * setup, it reads a pin type and a function result from the extras, chooses a message,
 * reader-selection or PIN fragment, and hands that fragment the same extras as its arguments.
 * Nothing is shown if the configuration is not initiated or the intent has no extras.
 */
package ru.ZalteVio.JCSP.tools.common.window;

import android.os.Bundle;
import android.util.Log;

import ru.ZalteVio.JCSP.CSPInternalConfig;

/**
 * Класс диалогового окна для ввода информации в зависимости от прилетевшего из
 * сервиса идентификатора.
 */

public class DialogActivity extends CSPDialogActivity {

    /**
     * Обработчик создания. Производит обработку входящих параметров, запускает
     * диалоговое окно.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(!CSPInternalConfig.isInitiated())
            return;
        Bundle bundle = getIntent().getExtras();
        if(bundle == null)
            return;

        // A missing key reads as 0 for both values, so such a bundle takes the default branch with
        // isTokenFull false and gets a PIN fragment.
        int pinType = bundle.getInt(PIN_TYPE);
        long funResult = bundle.getLong(FUN_RESULT);
        switch(pinType)
        {
            default:
            {
                // Код ошибки 0x80090023 (NTE_TOKEN_KEYSET_STORAGE_FULL) - носитель заполнен.
                boolean isTokenFull = funResult == -2146893789L;
                Log.v("CSP_DIALOG", "isTokenFull = " + isTokenFull);
                if(isTokenFull)
                {
                    dialogFragment = new CSPMessage();
                    // These flags are written into the bundle before setArguments, so the fragment
                    // receives them; the message here offers cancel but not OK.
                    bundle.putBoolean(CANCEL_ENABLED, true);
                    bundle.putBoolean(OK_ENABLED, false);
                } else
                {
                    dialogFragment = new CSPPin();
                    bundle.putBoolean(CANCEL_ENABLED, true);
                }
                break;
            }

            // This branch and the reader branch add no button flags to the bundle.
            case -1: 
            {
                dialogFragment = new CSPMessage();
                break;
            }

            case -3: 
            {
                dialogFragment = new CSPSelectReader();
                break;
            }
        }
        // Every branch assigns dialogFragment, so this line always has a fragment to configure.
        dialogFragment.setCurrentVersion(4);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "dialog");
        Log.v("CSP_DIALOG", "Dialog is being shown...");
    }

}
