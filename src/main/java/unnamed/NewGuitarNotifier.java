/*
 * Posts a single notification that lists the titles of the guitars a sync saw for the first time,
 * unless the notify switch is off; tapping it opens the main screen.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torronex.fireflyguitarwatch.MainActivity;
import com.torronex.fireflyguitarwatch.data.Guitar;

import java.util.ArrayList;
import java.util.List;

/** Tells the user about the guitars a sync saw for the first time. */
public final class NewGuitarNotifier {
   public static final String CHANNEL = "new_guitars";
   /**
    * A fixed id, so each posting replaces the previous one instead of stacking.
    */
   public static final int NOTIFICATION_ID = 1;

   /** Posts one notification naming the new guitars; none when there are none or it is switched off. */
   public static void notifyNewGuitars(Context context, SyncResult result) {
      List<Guitar> guitars = result.newGuitars;
      // The switch defaults to true, as in SettingsViewModel, so notifications are on until the
      // user turns them off.
      if (guitars.isEmpty() || !context.getSharedPreferences(CatalogRepository.SETTINGS, Context.MODE_PRIVATE).getBoolean(SettingsUpdateTask.NOTIFY_NEW, true)) {
         return;
      }
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Creating a channel that already exists leaves it as it is, so this can run before every
      // posting.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, "New guitars", NotificationManager.IMPORTANCE_DEFAULT));
      List<String> titles = new ArrayList<>();
      for (Guitar guitar : guitars) {
         titles.add(guitar.getTitle());
      }
      // NEW_TASK is needed because the context here need not be an activity.
      Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Example: two guitars give the title "2 new guitars", and one gives "1 new guitar"; the
      // text joins the titles with commas. The tap goes through an immutable pending intent, and
      // the notification is removed when tapped.
      manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(guitars.size() == 1 ? "1 new guitar" : guitars.size() + " new guitars")
            .setContentText(String.join(", ", titles))
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build());
   }
}
