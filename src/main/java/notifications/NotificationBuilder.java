/*
 * Gathers a notification's content in fields, then builds it with Notification.Builder on the
 * channel given at construction. The icon and flags live in a scratch Notification. build reads
 * its icon and ORs its flags onto the built notification, so the flags the platform builder set
 * are kept.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Collects a notification's settings in fields and builds it on the given channel.
 */
public final class NotificationBuilder {
    /**
     * 5 * 1024 = 5120 characters.
     */
    public static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public String category;
    public int visibility;
    // Holds the icon and flags until build.
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    // Cuts a text to the longest length a notification keeps.
    public static CharSequence limitText(CharSequence text) {
        // For example, a text of 6000 characters comes back as its first 5120; null and shorter
        // texts are returned unchanged.
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    /**
     * true sets every bit of mask, false clears those bits and leaves the other flags as they are.
     */
    public void setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSmallIcon(notification.icon)
                .setPriority(priority)
                .setCategory(category)
                .setVisibility(visibility)
                .build();
        // An OR, so flags set through setFlag are added and none of the builder's own flags are
        // removed.
        built.flags |= notification.flags;
        return built;
    }
}
