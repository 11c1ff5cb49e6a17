package ru.ZalteVio.JCSP.tools.common.window.id;

/**
 * Dialog identifiers of the provider's dialog activities; the dialogs name none of their own here.
 */
public interface IDialogId {
}
