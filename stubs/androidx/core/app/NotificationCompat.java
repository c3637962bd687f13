// Stand-in for androidx.core.app.NotificationCompat: its Builder builds a platform Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

public class NotificationCompat {
    public static class Builder {
        private final Context mContext;
        private String mChannelId;
        /** mNotification: the icon (and when) are set on it directly */
        public final Notification mNotification = new Notification();
        public PendingIntent mContentIntent;
        private CharSequence mTitle, mText;
        private boolean mAutoCancel, mOngoing, mIndeterminate;
        private int mProgressMax, mProgress;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, String channelId) {
            mContext = context;
            mChannelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        public Builder setChannelId(String channelId) { mChannelId = channelId; return this; }
        public Builder setSmallIcon(int icon) { mNotification.icon = icon; return this; }
        public Builder setContentTitle(CharSequence title) { mTitle = title; return this; }
        public Builder setContentText(CharSequence text) { mText = text; return this; }
        public Builder setContentIntent(PendingIntent intent) { mContentIntent = intent; return this; }
        public Builder setAutoCancel(boolean autoCancel) { mAutoCancel = autoCancel; return this; }
        public Builder setOngoing(boolean ongoing) { mOngoing = ongoing; return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mProgressMax = max;
            mProgress = progress;
            mIndeterminate = indeterminate;
            return this;
        }

        public Notification build() {
            // Of mNotification only when and icon reach the result; the real builder also carries
            // its sound, vibration, lights, flags and defaults, so setting those on it has no
            // effect in this stub.
            Notification.Builder b = new Notification.Builder(mContext, mChannelId)
                    .setWhen(mNotification.when)
                    .setContentTitle(mTitle)
                    .setContentText(mText)
                    .setContentIntent(mContentIntent)
                    .setAutoCancel(mAutoCancel)
                    .setOngoing(mOngoing)
                    .setProgress(mProgressMax, mProgress, mIndeterminate);
            if (mNotification.icon != 0) b.setSmallIcon(Icon.createWithResource(mContext, mNotification.icon));
            return b.build();
        }
    }
}
