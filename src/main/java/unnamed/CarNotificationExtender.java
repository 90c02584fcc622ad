/*
 * Digs the car conversation bundle out of a notification's extras. When that bundle carries a
 * remote input, it wraps the reply intent and a CompatRemoteInput copy of the input in a
 * Conversation; a missing level anywhere leaves conversation null.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

/** Reads the car-extender extras ("android.car.EXTENSIONS") of a notification. */
public class CarNotificationExtender {
    /** The unread conversation when it can be replied to, else null. */
    public Conversation conversation;

    public CarNotificationExtender(Notification notification) {
        // Each level is null-checked, so a notification without extras, car extensions or a
        // conversation bundle ends with null here instead of throwing.
        Bundle carBundle = notification.extras == null ? null : notification.extras.getBundle("android.car.EXTENSIONS");
        Bundle conversationBundle = carBundle == null ? null : carBundle.getBundle("car_conversation");
        RemoteInput remoteInput = conversationBundle == null ? null : conversationBundle.getParcelable("remote_input");
        if (remoteInput != null) {
            // The copy has no allowed data types, and the on_reply intent is stored as found,
            // which may be null even when a remote input exists.
            conversation = new Conversation(conversationBundle.getParcelable("on_reply"), new CompatRemoteInput(remoteInput.getResultKey(), remoteInput.getLabel(), remoteInput.getChoices(), remoteInput.getAllowFreeFormInput(), remoteInput.getExtras(), null));
        }
    }

    /** An unread conversation with the intent and the remote input that answer it. */
    public static class Conversation {
        public final PendingIntent replyIntent;
        public final CompatRemoteInput remoteInput;

        public Conversation(PendingIntent replyIntent, CompatRemoteInput remoteInput) {
            this.replyIntent = replyIntent;
            this.remoteInput = remoteInput;
        }
    }
}
