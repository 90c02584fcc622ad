/*
 * Rebuilds NotificationAction values from the raw parts that older platforms expose. readAction
 * parses remote inputs and flags out of an action's extras bundle, while getActionObjects and
 * getExtras read private Notification fields by reflection. The reflected fields are cached in
 * statics, and all lookups are serialised on actionsLock so the cache is filled only once. A
 * failed actions lookup is remembered and never retried.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads notification actions below API 20, where an action's remote inputs live in its extras
 * bundle and, below API 19, the actions and extras are reached by reflection.
 */
public class NotificationActionReader {
    public static final Object actionsLock = new Object();
    /**
     * Set after the first reflective failure; from then on getActionObjects returns null without
     * trying again.
     */
    public static boolean actionsAccessFailed;
    /**
     * These three Action fields are set together with actionsField on the first successful lookup,
     * for callers reading icon, title and intent out of the action objects.
     */
    public static Field actionIconField;
    public static Field actionTitleField;
    public static Field actionIntentField;
    private static Field actionsField;
    private static Field extrasField;

    public static NotificationAction readAction(int icon, CharSequence title, PendingIntent actionIntent, Bundle extras) {
        CompatRemoteInput[] remoteInputs = null;
        boolean allowGeneratedReplies = false;
        if (extras != null) {
            Parcelable[] bundles = extras.getParcelableArray("android.support.remoteInputs");
            if (bundles != null) {
                remoteInputs = new CompatRemoteInput[bundles.length];
                for (int i = 0; i < bundles.length; i++) {
                    // Each element is taken to be a Bundle; any other Parcelable throws
                    // ClassCastException.
                    Bundle b = (Bundle) bundles[i];
                    remoteInputs[i] = new CompatRemoteInput(b.getString("resultKey"), b.getCharSequence("label"), b.getCharSequenceArray("choices"), b.getBoolean("allowFreeFormInput"), b.getBundle("extras"), null);
                }
            }
            allowGeneratedReplies = extras.getBoolean("android.support.allowGeneratedReplies");
        }
        // Without extras the action gets semantic action 0 and shows user interface; with extras
        // those values come from the support keys, with the same defaults.
        return new NotificationAction(icon, title, actionIntent, extras, remoteInputs, null, allowGeneratedReplies, extras != null ? extras.getInt("android.support.action.semanticAction", 0) : 0, extras == null || extras.getBoolean("android.support.action.showsUserInterface", true));
    }

    /** The notification's actions array, or null when it cannot be reached. */
    public static Object[] getActionObjects(Notification notification) {
        synchronized (actionsLock) {
            try {
                // actionsField is assigned last, so a failure partway leaves it null and sets the
                // failure flag instead, and the lookup is not attempted again.
                if (actionsField == null && !actionsAccessFailed) {
                    Class<?> actionClass = Class.forName("android.app.Notification$Action");
                    actionIconField = actionClass.getDeclaredField("icon");
                    actionTitleField = actionClass.getDeclaredField("title");
                    actionIntentField = actionClass.getDeclaredField("actionIntent");
                    actionsField = Notification.class.getDeclaredField("actions");
                    actionsField.setAccessible(true);
                }
                return actionsAccessFailed ? null : (Object[]) actionsField.get(notification);
            } catch (ReflectiveOperationException e) {
                Log.e("NotificationCompat", "Unable to access notification actions", e);
                actionsAccessFailed = true;
                return null;
            }
        }
    }

    /** The notification's extras bundle, or null when it cannot be reached. */
    public static Bundle getExtras(Notification notification) {
        synchronized (actionsLock) {
            try {
                // Unlike the actions lookup, a failed extras lookup is not remembered and is
                // retried on the next call.
                if (extrasField == null) {
                    extrasField = Notification.class.getDeclaredField("extras");
                    extrasField.setAccessible(true);
                }
                return (Bundle) extrasField.get(notification);
            } catch (ReflectiveOperationException e) {
                Log.e("NotificationCompat", "Unable to access notification extras", e);
                return null;
            }
        }
    }
}
