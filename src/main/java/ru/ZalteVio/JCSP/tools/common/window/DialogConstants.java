package ru.ZalteVio.JCSP.tools.common.window;

/**
 * Names of the extras that the provider sends to the dialogs and that the dialogs send back.
 */
public interface DialogConstants {
    /* Запрос от криптопровайдера */
    String PIN_TYPE = "PIN_TYPE";
    /**
     * Carried as a long and read with getLong.
     */
    String FUN_RESULT = "FUN_RESULT";
    String MESSAGE = "MESSAGE";
    String OK_ENABLED = "OK_ENABLED";
    String CANCEL_ENABLED = "CANCEL_ENABLED";
    String READERS = "READERS";

    /* Ответ криптопровайдеру: локальное сообщение REQ_DIALOG */
    String REQ_DIALOG = "REQ_DIALOG";
    String RESULT = "RESULT";
    /**
     * Given a default such as −1, a missing RESULT reads as neither 0 nor 1.
     */
    int RESULT_OK = 0;
    int RESULT_CANCEL = 1;
    String PIN = "PIN";
    String READER = "READER";
    String BIO_RANDOM = "BIO_RANDOM";
}
