/*
 * Static wrappers that each forward a single platform call: notification channels, job
 * requirements, a configuration's color mode and canvas clipping. They let callers reach those
 * APIs through one class, and init has an empty body.
 */
package app.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class UpdateCompatHelper {

    public static void init() {}

    public static void disableBadge(NotificationChannel c) { c.setShowBadge(false); }

    /**
     * The progress channel uses the id app_update_progress at low importance, while the ready
     * channel below uses app_update_ready at default importance.
     */
    public static NotificationChannel createProgressChannel(String name) {
        return new NotificationChannel("app_update_progress", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createReadyChannel(String name) {
        return new NotificationChannel("app_update_ready", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setBatteryNotLowRequired(JobInfo.Builder b, boolean v) {
        b.setRequiresBatteryNotLow(v);
    }

    public static void setStorageNotLowRequired(JobInfo.Builder b, boolean v) {
        b.setRequiresStorageNotLow(v);
    }

    public static void setColorMode(Configuration c, int mode) {
        c.colorMode = mode;
    }

    public static void clipOutArea(Canvas canvas, RectF area) {
        canvas.clipOutRect(area);
    }
}
