/*
 * Holds everything a notification action exposes (icon, title, intent, extras, remote inputs and
 * reply flags) as final fields, so actions read on any API level share one shape. Builder makes a
 * minimal action from an icon, a title, an intent and a list of remote inputs.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

/** A notification action with its remote inputs, on every API level. */
public class NotificationAction {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    public final CompatRemoteInput[] remoteInputs;
    public final CompatRemoteInput[] dataOnlyRemoteInputs;
    public final boolean allowGeneratedReplies;
    public final int semanticAction;
    public final boolean showsUserInterface;

    public NotificationAction(int icon, CharSequence title, PendingIntent actionIntent, Bundle extras, CompatRemoteInput[] remoteInputs, CompatRemoteInput[] dataOnlyRemoteInputs, boolean allowGeneratedReplies, int semanticAction, boolean showsUserInterface) {
        this.icon = icon;
        this.title = title;
        this.actionIntent = actionIntent;
        this.extras = extras;
        this.remoteInputs = remoteInputs;
        this.dataOnlyRemoteInputs = dataOnlyRemoteInputs;
        this.allowGeneratedReplies = allowGeneratedReplies;
        this.semanticAction = semanticAction;
        this.showsUserInterface = showsUserInterface;
    }

    public static final class Builder {
        private final int icon;
        private final CharSequence title;
        private final PendingIntent intent;
        /**
         * Public and null until a caller creates and fills the list before build.
         */
        public ArrayList<CompatRemoteInput> remoteInputs;

        public Builder(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }

        public NotificationAction build() {
            // A null list becomes a null array, not an empty one.
            CompatRemoteInput[] inputs = remoteInputs == null ? null : remoteInputs.toArray(new CompatRemoteInput[0]);
            // Every built action has no extras or data-only inputs, allows generated replies, uses
            // semantic action 0 and shows user interface.
            return new NotificationAction(icon, title, intent, null, inputs, null, true, 0, true);
        }
    }
}
