/*
 * Drives AutoReplyService under Robolectric by posting built StatusBarNotifications and reading
 * the reply back from the broadcast the service fires through the action's PendingIntent. Each
 * test seeds the service's own database with raw inserts and sets preferences through the
 * application's shared editor. It then checks which text, if any, came back under a remote-input
 * key. Broadcasts are cleared after each read, so every reply call sees only its own reply.
 */
package autoreply.messages.chatreply.assistant.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.util.SparseArray;

import autoreply.messages.chatreply.assistant.MyApplication;
import autoreply.messages.chatreply.assistant.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyServiceTest {
    private Application app;
    private AutoReplyService service;
    private SQLiteDatabase db;
    private SharedPreferences.Editor settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Building with create() gives the service its databaseHelper, whose writable database the
        // inserts below go to.
        service = Robolectric.buildService(AutoReplyService.class).create().get();
        db = service.databaseHelper.getWritableDatabase();
        // Writes go to the SHARED_VALUE preferences held by MyApplication.
        settings = MyApplication.getInstance().editor;
    }

    /**
     * Takes alternating column names and values. Booleans are stored as booleans and anything else
     * as its string form or null; for example, ("userId", 0) stores "0". An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Boolean) {
                values.put((String) columnsAndValues[i], (Boolean) value);
            } else {
                values.put((String) columnsAndValues[i], value == null ? null : value.toString());
            }
        }
        return db.insert(table, null, values);
    }

    private StatusBarNotification post(String pkg, String tag, Notification notification) {
        // The tag goes into the notification's key, which the group-detection test varies.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, tag, 0, 0, notification, Process.myUserHandle(), null, 0);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private PendingIntent replyIntent(String action) {
        // FLAG_MUTABLE lets the sender fill in the reply results; all reply intents share request
        // code 0 and differ only by action.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_MUTABLE);
    }

    /** A chat notification whose first action answers through a remote input under each key. */
    private Notification chat(String sender, String text, String... keys) {
        Notification.Action.Builder action = new Notification.Action.Builder(null, "Reply", replyIntent("reply"));
        for (String key : keys) {
            action.addRemoteInput(new RemoteInput.Builder(key).build());
        }
        // A sort key is set because, as the later test shows, notifications without one are
        // cancelled instead of answered.
        return new Notification.Builder(app, "chat").setContentTitle(sender).setContentText(text).setSortKey("1").addAction(action.build()).build();
    }

    /** Posts a WhatsApp chat message and returns the reply sent under the key "text", or null. */
    private String reply(String sender, String text) {
        post("com.whatsapp", "tag", chat(sender, text, "text"));
        return sent("text");
    }

    private String sent(String key) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // No broadcast means the service sent no reply.
        if (intents.isEmpty()) {
            return null;
        }
        // Only the first broadcast is read, then all are cleared so the next call starts empty.
        CharSequence reply = RemoteInput.getResultsFromIntent(intents.get(0)).getCharSequence(key);
        shadowOf(app).clearBroadcastIntents();
        return reply.toString();
    }

    @Test
    public void repliesToAllFromKeywordsThenTheDefault() {
        // Rows with userId 0 apply in reply-to-all mode; the userId 5 row belongs to a contact and
        // is ignored.
        insert("user_msg", "userId", 0, "keyword", "hi, hello", "message", "Hey there!", "separated", true);
        insert("user_msg", "userId", 0, "keyword", "bye", "message", "See you", "separated", false);
        insert("user_msg", "userId", 5, "keyword", "lunch?", "message", "Not mine", "separated", false);
        // Keywords match without regard to case, and because separated is true the list "hi,
        // hello" is split, so "HELLO" matches one entry.
        assertEquals("Hey there!", reply("Bob", "HELLO"));
        assertEquals("See you", reply("Bob", "Bye"));
        // No keyword matches, so the default reply from the busy_msg string resource is sent.
        assertEquals(app.getString(R.string.busy_msg), reply("Bob", "lunch?"));
        settings.putString("DefaultReply", "Back soon").commit();
        assertEquals("Back soon", reply("Bob", "hmm"));
        // Turning Replystatus off stops the default reply, but keyword replies still go out.
        settings.putBoolean("Replystatus", false).commit();
        assertNull(reply("Bob", "hmm"));
        assertEquals("Hey there!", reply("Bob", "hi"));
    }

    @Test
    public void repliesPerContactToActiveUsersByName() {
        // With ReplyToAll off, replies come from the user table instead.
        settings.putBoolean("ReplyToAll", false).commit();
        long alice = insert("user", "name", "Alice", "status", true, "message", "Alice, I'm out", "defualtEnable", true);
        insert("user_msg", "userId", alice, "keyword", "lunch?", "message", "Yes, at one", "separated", false);
        insert("user", "name", "Carol", "status", true, "message", null, "defualtEnable", true);
        insert("user", "name", "Dave", "status", false, "message", "Dave, I'm out", "defualtEnable", true);
        insert("user", "name", "Erin", "status", true, "message", "Erin, I'm out", "defualtEnable", false);
        // Sender names match without regard to case, and the contact's own keywords win over its
        // message.
        assertEquals("Yes, at one", reply("alice", "Lunch?"));
        assertEquals("Alice, I'm out", reply("Alice", "hi"));
        // Carol has no message, so the default reply is used.
        assertEquals(app.getString(R.string.busy_msg), reply("Carol", "hi"));
        // Dave is inactive and Erin has defualtEnable off, so neither gets any reply.
        assertNull(reply("Dave", "hi"));
        assertNull(reply("Erin", "hi"));
    }

    @Test
    public void cleansSendersAndSkipsExcludedOnes() {
        insert("exclude", "name", "Eve");
        assertNull(reply("Eve", "hi"));
        // The sender is cleaned before the exclude check: the message-count suffix is dropped and
        // case is ignored, so "eve (3 messages)" still matches Eve.
        assertNull(reply("eve (3 messages)", "hi"));
        // A sender that looks like a phone number counts as unknown and is answered until
        // Unknownexcludestatus is set.
        assertEquals(app.getString(R.string.busy_msg), reply("(+12) 34-56", "hi"));
        settings.putBoolean("Unknownexcludestatus", true).commit();
        assertNull(reply("(+12) 34-56", "hi"));
        assertEquals(app.getString(R.string.busy_msg), reply("Bob", "hi"));
    }

    @Test
    public void groupExcludeAnswersOnlySendersFoundInContacts() {
        // With Groupexcludestatus on, each sender is looked up through PhoneLookup and only the
        // ones found are answered.
        settings.putBoolean("Groupexcludestatus", true).commit();
        RoboCursor found = new RoboCursor();
        // The cursor offers the name under two display_name columns; the empty cursor for Bob
        // means not found.
        found.setColumnNames(Arrays.asList("_id", "display_name", "display_name"));
        found.setResults(new Object[][] {{1, "Alice", "Alice"}});
        shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "Alice"), found);
        shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "Bob"), new RoboCursor());
        assertEquals(app.getString(R.string.busy_msg), reply("Alice", "hi"));
        assertNull(reply("Bob", "hi"));
    }

    @Test
    public void deliversUnderEveryResultKeyThroughTheFirstAction() {
        // The com.whatsapp.w4b package is answered as well; the action carries two remote inputs
        // and the reply is filled in under both keys.
        post("com.whatsapp.w4b", "tag", chat("Bob", "hi", "text", "alt"));
        Intent fired = shadowOf(app).getBroadcastIntents().get(0);
        // The fired intent is the first action's PendingIntent, recognised by its action "reply".
        assertEquals("reply", fired.getAction());
        assertEquals(app.getString(R.string.busy_msg), RemoteInput.getResultsFromIntent(fired).getCharSequence("alt").toString());
        assertEquals(app.getString(R.string.busy_msg), sent("text"));
    }

    @Test
    public void deliversThroughTheCarConversationWhenTheActionHasNoRemoteInputElseSendsNothing() {
        // This notification's only action has no remote input, so the reply must go through the
        // car conversation's reply action.
        Notification.CarExtender.UnreadConversation conversation = new Notification.CarExtender.Builder("Bob")
                .setReplyAction(replyIntent("car"), new RemoteInput.Builder("car_text").build()).build();
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Bob").setContentText("hi").setSortKey("1")
                .addAction(new Notification.Action.Builder(null, "Open", replyIntent("open")).build())
                .extend(new Notification.CarExtender().setUnreadConversation(conversation)).build();
        post("com.whatsapp", "tag", notification);
        // The action "car" shows that the car reply intent was the one used.
        assertEquals("car", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(app.getString(R.string.busy_msg), sent("car_text"));
        post("com.whatsapp", "tag", new Notification.Builder(app, "chat").setContentTitle("Bob").setContentText("hi").setSortKey("1")
                .addAction(new Notification.Action.Builder(null, "Open", replyIntent("open")).build())
                .extend(new Notification.CarExtender().setUnreadConversation(new Notification.CarExtender.Builder("Bob").build())).build());
        // A car conversation without a reply action leaves no route, so nothing is sent.
        assertNull(sent("car_text"));
    }

    @Test
    public void deliversOnEveryApiBranch() {
        Bundle input = new Bundle();
        input.putString("resultKey", "text");
        input.putBoolean("allowFreeFormInput", true);
        Bundle actionExtras = new Bundle();
        // Remote inputs in the support-library extras layout, keyed by action index 0, for the
        // branches that read them from there.
        actionExtras.putParcelableArray("android.support.remoteInputs", new Parcelable[] {input});
        SparseArray<Bundle> byAction = new SparseArray<>();
        byAction.put(0, actionExtras);
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int level : new int[] {18, 19, 24}) {
                Notification notification = chat("Bob", "hi", "text");
                notification.extras.putSparseParcelableArray("android.support.actionExtras", byAction);
                // SDK_INT is overwritten by reflection to walk API levels 18, 19 and 24; the
                // finally block restores it for the other tests.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
                post("com.whatsapp", "tag", notification);
                assertEquals("API " + level, app.getString(R.string.busy_msg), sent("text"));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sendsNoEmptyReplyAndAddsThePromotionAtTheThreshold() {
        SharedPreferences preferences = MyApplication.getInstance().preferences;
        // An empty default reply is not sent, yet the counter still ends at 2.
        settings.putString("DefaultReply", "").commit();
        assertNull(reply("Bob", "hi"));
        assertEquals(2, preferences.getInt("counter", 0));
        // counter equal to randomCounter (7 and 7) makes this reply carry the promotion footer.
        settings.putString("DefaultReply", "Back soon").putInt("counter", 7).putInt("randomCounter", 7).commit();
        assertTrue(reply("Bob", "hi").startsWith("Back soon\n\nBy *Auto-Reply for Whats*\n"));
        // Afterwards counter restarts at 1 and a new randomCounter is drawn between 30 and 39.
        assertEquals(1, preferences.getInt("counter", 0));
        int threshold = preferences.getInt("randomCounter", 0);
        assertTrue(threshold >= 30 && threshold < 40);
    }

    @Test
    public void ignoresOtherAppsAndCancelsWhatsAppNotificationsWithoutSortKey() {
        // Notifications from other packages get no reply.
        post("com.example.chat", "tag", chat("Bob", "hi", "text"));
        assertNull(sent("text"));
        Notification unsorted = new Notification.Builder(app, "chat").setContentTitle("Bob").setContentText("hi").build();
        // Registered as active so that the cancel can be seen through getActiveNotifications.
        shadowOf(service).addActiveNotification(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, "tag", 0, 0, unsorted, Process.myUserHandle(), null, 0));
        post("com.whatsapp", "tag", unsorted);
        // A com.whatsapp notification without a sort key is cancelled and not answered.
        assertEquals(0, service.getActiveNotifications().length);
        assertNull(sent("text"));
    }

    @Test
    public void startCommandRecordsTheListenerAsNotStoppedAndIsSticky() {
        // Preset to true so the assertion below proves onStartCommand writes false.
        app.getSharedPreferences("SHARED_VALUE", 0).edit().putBoolean("isStopByNotificationListener", true).commit();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertFalse(app.getSharedPreferences("SHARED_VALUE", 0).getBoolean("isStopByNotificationListener", true));
    }

    @Test
    public void groupNotificationsHaveAGroupIdInTheKeysTag() {
        assertTrue(service.isGroupNotification(post("com.example.chat", "12345@g.us", chat("Team", "hi"))));
        assertFalse(service.isGroupNotification(post("com.example.chat", "12345@s.whatsapp.net", chat("Bob", "hi"))));
    }
}
