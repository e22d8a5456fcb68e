/*
 * Promotes a Service to the foreground with an ongoing notification whose tap opens a chosen
 * activity, and later removes it. startForegroundNotification builds the notification through
 * buildNotification and hands it to Service.startForeground under a single id. Because that id is
 * fixed, repeated starts reuse the same notification slot. stopForegroundNotification ends the
 * foreground state and removes that notification.
 */
package unique.packagename.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class ForegroundNotifier {

    /**
     * The class name's hash is the same on every run, so each start and each replacement target
     * this one id.
     */
    private static final int notificationId = ForegroundNotifier.class.getName().hashCode();

    private Service service;

    public ForegroundNotifier(Service s) {
        service = s;
    }

    private Notification buildNotification(int iconResId, String contentTitle, String contentText, String tickerText,
            Class<?> intendedActivity, int notificationFlags, Bundle extras) {
        PendingIntent contentIntent = null;
        Intent intent = new Intent(service, intendedActivity);
        intent.addFlags(notificationFlags);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes a later start overwrite the extras of
            // the existing pending intent instead of keeping the earlier ones.
            contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service).setTicker(tickerText);
        if (contentIntent != null) {
            builder.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(iconResId).setContentIntent(contentIntent);
        }
        Notification retval = builder.build();
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the service
        // is in the foreground.
        retval.flags |= Notification.FLAG_ONGOING_EVENT;
        return retval;
    }

    public void startForegroundNotification(int iconResId, String contentTitle, String contentText, String tickerText,
            Class<?> intendedActivity, int notificationFlags, Bundle extras) {
        service.startForeground(notificationId,
                buildNotification(iconResId, contentTitle, contentText, tickerText, intendedActivity, notificationFlags, extras));
    }

    public void stopForegroundNotification() {
        // Passing true also removes the notification built at start.
        service.stopForeground(true);
    }

}
