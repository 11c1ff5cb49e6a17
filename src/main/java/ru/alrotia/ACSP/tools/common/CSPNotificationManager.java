package ru.alrotia.ACSP.tools.common;

import android.app.NotificationManager;
import android.content.Context;

import ru.weldavel.cbrpm.zaltevio.R;

/**
 * The provider's notification in the notification centre.
 */
public final class CSPNotificationManager {

    private CSPNotificationManager() {
    }

    /**
     * Removes the provider's notification, whose id is R.integer.CSPNotificationID.
     */
    public static void deleteCSPNotification(Context context, NotificationManager manager) {
        // The id is read from resources, so it must match the id the notification was posted with.
        manager.cancel(context.getResources().getInteger(R.integer.CSPNotificationID));
    }
}
