package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

/** Reads the car-extender extras ("android.car.EXTENSIONS") of a notification. */
public class CarNotificationExtender {
    public Conversation conversation;

    public CarNotificationExtender(Notification notification) {
        Bundle carBundle = notification.extras == null ? null : notification.extras.getBundle("android.car.EXTENSIONS");
        Bundle conversationBundle = carBundle == null ? null : carBundle.getBundle("car_conversation");
        if (conversationBundle != null) {
            RemoteInput remoteInput = conversationBundle.getParcelable("remote_input");
            conversation = new Conversation(conversationBundle.getParcelable("on_reply"), remoteInput == null ? null : new CompatRemoteInput(remoteInput.getResultKey(), remoteInput.getLabel(), remoteInput.getChoices(), remoteInput.getAllowFreeFormInput(), remoteInput.getExtras(), null));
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
