// Stand-in for androidx.core.app.NotificationCompat: its Builder (the app also called it q.f_2,
// with c = setAutoCancel, e/d = setContentTitle/Text, f(int,int,boolean) = setProgress,
// a() = build, field q = the notification, field f = contentIntent) builds a platform Notification.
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
        public final Notification q = new Notification();
        public final Notification notification = q;
        /** contentIntent (f is its mangled spelling) */
        public PendingIntent f;
        public PendingIntent contentIntent;
        private CharSequence mTitle, mText;
        private boolean mAutoCancel, mOngoing, mIndeterminate;
        private int mProgressMax, mProgress;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, String channelId) {
            mContext = context;
            mChannelId = channelId;
            q.when = System.currentTimeMillis();
        }

        public Builder setChannelId(String channelId) { mChannelId = channelId; return this; }
        public Builder setSmallIcon(int icon) { q.icon = icon; return this; }
        public Builder setContentTitle(CharSequence title) { mTitle = title; return this; }
        public Builder e(CharSequence title) { return setContentTitle(title); }
        public Builder setContentText(CharSequence text) { mText = text; return this; }
        public Builder d(CharSequence text) { return setContentText(text); }
        public Builder setContentIntent(PendingIntent intent) { contentIntent = intent; f = intent; return this; }
        public Builder setAutoCancel(boolean autoCancel) { mAutoCancel = autoCancel; return this; }
        public Builder c(boolean autoCancel) { return setAutoCancel(autoCancel); }
        public Builder setOngoing(boolean ongoing) { mOngoing = ongoing; return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mProgressMax = max;
            mProgress = progress;
            mIndeterminate = indeterminate;
            return this;
        }
        public Builder f(int max, int progress, boolean indeterminate) { return setProgress(max, progress, indeterminate); }

        public Notification build() {
            Notification.Builder b = new Notification.Builder(mContext, mChannelId)
                    .setWhen(q.when)
                    .setContentTitle(mTitle)
                    .setContentText(mText)
                    .setContentIntent(contentIntent != null ? contentIntent : f)
                    .setAutoCancel(mAutoCancel)
                    .setOngoing(mOngoing)
                    .setProgress(mProgressMax, mProgress, mIndeterminate);
            if (q.icon != 0) b.setSmallIcon(Icon.createWithResource(mContext, q.icon));
            return b.build();
        }
        public Notification a() { return build(); }
    }
}
