/*
 * Answers notifications from the two package names in onNotificationPosted automatically, by
 * firing the notification's own reply action with a chosen text. onNotificationPosted reads the
 * sender and text from the notification extras. It drops senders filtered by preferences, by the
 * contacts lookup or by the Exclude table, then picks a reply from stored UserMsg keyword rules,
 * either for everyone or per enabled User, with a default fallback. sendReply turns the first
 * notification action into a NotificationAction, writes the reply under every remote input result
 * key into a fill-in Intent built for the running API level, and sends the action's PendingIntent.
 * The DAOs these lookups use are created in onCreate and their helper is closed in onDestroy, and
 * a counter in the application preferences decides when a promotion line is appended to a reply.
 */
package autoreply.messages.chatreply.assistant.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;

import autoreply.messages.chatreply.assistant.MyApplication;
import autoreply.messages.chatreply.assistant.R;

import db.testing.DatabaseHelper;
import db.testing.Exclude;
import db.testing.User;
import db.testing.UserMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.CarNotificationExtender;
import unnamed.CompatRemoteInput;
import unnamed.EntityDao;
import unnamed.NotificationAction;
import unnamed.NotificationActionReader;

public class AutoReplyService extends NotificationListenerService {
    /**
     * Application context, set in onCreate and used for the contacts query in
     * onNotificationPosted.
     */
    public Context context;
    /**
     * Opened in onCreate and closed in onDestroy; the three DAO fields below are taken from it
     * there, so they hold null until onCreate has run.
     */
    public DatabaseHelper databaseHelper = null;
    public EntityDao<Exclude, Integer> excludeDao = null;

    public EntityDao<User, Integer> userDao = null;

    public EntityDao<UserMsg, Integer> userMsgDao = null;

    /**
     * Within this class it is only written by onStartCommand, which sets it to false and stores
     * that value in preferences.
     */
    public boolean serviceRunning = true;

    public final boolean isGroupNotification(StatusBarNotification sbn) {
        return sbn.getKey().toString().split("\\|")[3].contains("@g.us");
    }

    /**
     * Sends sndmessage through the first action of the notification. It returns without sending
     * when the notification or its actions are null, when no reply action can be built, when the
     * message is empty, or when the PendingIntent is cancelled, but the promotion counter below is
     * advanced before any of those checks.
     */
    public void sendReply(Notification notification, String sndmessage) {
        // With both keys unset, counter starts at 1 and the threshold at 50, so the nth call sees
        // counter n and the promotion is added on the 50th call.
        int countForPromoMessage = MyApplication.getInstance().preferences.getInt("counter", 1);
        int countThresholdRandom = MyApplication.getInstance().preferences.getInt("randomCounter", 50);
        // Once the counter reaches the random threshold, the reply carries a promotion line
        if (countForPromoMessage == countThresholdRandom) {
            MyApplication.getInstance().editor.putInt("counter", 1).commit();
            // nextInt(10) yields 0 to 9, so the next threshold lies in 30 to 39; drawing 5 gives
            // 35, and since counter restarts at 1 the promotion falls on the 35th following call.
            MyApplication.getInstance().editor.putInt("randomCounter", new Random().nextInt(10) + 30).commit();
            sndmessage = sndmessage + "\n\nBy *Auto-Reply for Whats*\nDownload https://download.example/app";
        } else {
            MyApplication.getInstance().editor.putInt("counter", countForPromoMessage + 1).commit();
        }
        if (notification != null) {
            Notification.Action[] actions = notification.actions;
            if (actions != null) {
                NotificationAction act = null;
                if (Build.VERSION.SDK_INT >= 20) {
                    // Only actions[0] is read, on every API branch below.
                    Notification.Action action = actions[0];
                    RemoteInput[] origRemoteInputs = action.getRemoteInputs();
                    CompatRemoteInput[] remoteInputs = null;
                    if (origRemoteInputs != null) {
                        remoteInputs = new CompatRemoteInput[origRemoteInputs.length];
                        for (int i = 0; i < origRemoteInputs.length; i++) {
                            RemoteInput origRemoteInput = origRemoteInputs[i];
                            // Each platform RemoteInput is copied into a CompatRemoteInput so the
                            // rest of the method works with one input type on all API levels.
                            remoteInputs[i] = new CompatRemoteInput(origRemoteInput.getResultKey(), origRemoteInput.getLabel(), origRemoteInput.getChoices(), origRemoteInput.getAllowFreeFormInput(), origRemoteInput.getExtras(), null);
                        }
                    }
                    // allowGeneratedReplies is true if either the support extra or, on API 24+,
                    // the platform flag says so; the semantic action comes from the platform on
                    // API 28+ and otherwise from the support extra with default 0;
                    // showsUserInterface defaults to true.
                    act = new NotificationAction(action.icon, action.title, action.actionIntent, action.getExtras(), remoteInputs, null, Build.VERSION.SDK_INT >= 24 ? action.getExtras().getBoolean("android.support.allowGeneratedReplies") || action.getAllowGeneratedReplies() : action.getExtras().getBoolean("android.support.allowGeneratedReplies"), Build.VERSION.SDK_INT >= 28 ? action.getSemanticAction() : action.getExtras().getInt("android.support.action.semanticAction", 0), action.getExtras().getBoolean("android.support.action.showsUserInterface", true));
                } else if (Build.VERSION.SDK_INT >= 19) {
                    Notification.Action action2 = actions[0];
                    // On API 19 the action extras are kept on the notification, in the
                    // "android.support.actionExtras" SparseArray, and index 0 belongs to
                    // actions[0].
                    SparseArray<Bundle> actionExtrasMap = notification.extras.getSparseParcelableArray("android.support.actionExtras");
                    Bundle bundle = actionExtrasMap != null ? actionExtrasMap.get(0) : null;
                    act = NotificationActionReader.readAction(action2.icon, action2.title, action2.actionIntent, bundle);
                } else {
                    // Below API 19 the action fields are read by reflection through
                    // NotificationActionReader, with the reads held under its shared lock.
                    synchronized (NotificationActionReader.actionsLock) {
                        try {
                            Object[] actionObjects = NotificationActionReader.getActionObjects(notification);
                            if (actionObjects != null) {
                                Object action3 = actionObjects[0];
                                Bundle extras = NotificationActionReader.getExtras(notification);
                                SparseArray<Bundle> actionExtrasMap2 = extras != null ? extras.getSparseParcelableArray("android.support.actionExtras") : null;
                                act = NotificationActionReader.readAction(NotificationActionReader.actionIconField.getInt(action3), (CharSequence) NotificationActionReader.actionTitleField.get(action3), (PendingIntent) NotificationActionReader.actionIntentField.get(action3), actionExtrasMap2 != null ? actionExtrasMap2.get(0) : null);
                            }
                        } catch (IllegalAccessException e) {
                            // On failure act stays null, which makes the act.remoteInputs access
                            // below throw inside the try, so the method logs and returns without
                            // sending.
                            Log.e("NotificationCompat", "Unable to access notification actions", e);
                            NotificationActionReader.actionsAccessFailed = true;
                        }
                    }
                }
                // Fill-in intent: on send, its extras and clip data are merged into the action's
                // PendingIntent, which is how the receiving app gets the reply as remote input.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle data = new Bundle();
                try {
                    // When the chosen action has no remote inputs, a reply action is built from
                    // the car-extender conversation's reply intent and remote input. Any exception
                    // there (no action, or no conversation to reply through) is logged and no reply
                    // is sent.
                    if (act.remoteInputs == null) {
                        CarNotificationExtender.Conversation conversation = new CarNotificationExtender(notification).conversation;
                        // The built action has icon 0 and the title "send_reply"; only its intent
                        // and its single remote input matter for sending.
                        NotificationAction.Builder builder = new NotificationAction.Builder(0, "send_reply", conversation.replyIntent);
                        CompatRemoteInput remoteInput = conversation.remoteInput;
                        if (builder.remoteInputs == null) {
                            builder.remoteInputs = new ArrayList<>();
                        }
                        builder.remoteInputs.add(remoteInput);
                        act = builder.build();
                    }
                } catch (Exception e2) {
                    Log.e("replyMessage", "replyMessage_" + e2.getMessage());
                    return;
                }
                // Every result key gets the same text; with inputs keyed a and b, both a and b map
                // to sndmessage.
                for (CompatRemoteInput remoteInput2 : act.remoteInputs) {
                    data.putCharSequence(remoteInput2.resultKey, sndmessage);
                }
                CompatRemoteInput[] remoteInputs3 = act.remoteInputs;
                // API 26+ hands all results to the platform in one call; API 20 to 25 repeats the
                // steps per input with clip data helpers; below API 20 the results bundle is
                // written into clip data by hand.
                if (Build.VERSION.SDK_INT >= 26) {
                    RemoteInput.addResultsToIntent(CompatRemoteInput.toPlatformInputs(remoteInputs3), intent, data);
                } else if (Build.VERSION.SDK_INT >= 20) {
                    Bundle results;
                    if (Build.VERSION.SDK_INT >= 20) {
                        results = RemoteInput.getResultsFromIntent(intent);
                    } else {
                        Intent resultsIntent = CompatRemoteInput.getClipDataIntent(intent);
                        results = resultsIntent == null ? null : resultsIntent.getExtras().getParcelable("android.remoteinput.resultsData");
                    }
                    int source;
                    if (Build.VERSION.SDK_INT >= 28) {
                        source = RemoteInput.getResultsSource(intent);
                    } else {
                        Intent sourceIntent = CompatRemoteInput.getClipDataIntent(intent);
                        source = sourceIntent == null ? 0 : sourceIntent.getExtras().getInt("android.remoteinput.resultsSource", 0);
                    }
                    // Any results already on the intent are kept, with the new text overwriting
                    // entries under the same keys.
                    if (results != null) {
                        results.putAll(data);
                        data = results;
                    }
                    for (CompatRemoteInput remoteInput3 : remoteInputs3) {
                        Map<String, Uri> resultData = null;
                        if (Build.VERSION.SDK_INT >= 26) {
                            resultData = RemoteInput.getDataResultsFromIntent(intent, remoteInput3.resultKey);
                        } else {
                            Intent results2 = CompatRemoteInput.getClipDataIntent(intent);
                            if (results2 != null) {
                                HashMap<String, Uri> resultData2 = new HashMap<>();
                                for (String key : results2.getExtras().keySet()) {
                                    if (key.startsWith("android.remoteinput.dataTypeResultsData")) {
                                        // The prefix "android.remoteinput.dataTypeResultsData" is
                                        // 39 characters long, so the remainder of the key is the
                                        // MIME type, and a key that is only the prefix is skipped.
                                        String mimeType = key.substring(39);
                                        if (!mimeType.isEmpty()) {
                                            String uriString = results2.getBundleExtra(key).getString(remoteInput3.resultKey);
                                            if (!(uriString == null || uriString.isEmpty())) {
                                                resultData2.put(mimeType, Uri.parse(uriString));
                                            }
                                        }
                                    }
                                }
                                if (!resultData2.isEmpty()) {
                                    resultData = resultData2;
                                }
                            }
                        }
                        // Text results are added one input at a time, each call using the merged
                        // data bundle.
                        RemoteInput.addResultsToIntent(CompatRemoteInput.toPlatformInputs(new CompatRemoteInput[]{remoteInput3}), intent, data);
                        if (resultData != null) {
                            if (Build.VERSION.SDK_INT >= 26) {
                                RemoteInput.addDataResultToIntent(CompatRemoteInput.toPlatformInput(remoteInput3), intent, resultData);
                            } else {
                                Intent results3 = CompatRemoteInput.getClipDataIntent(intent);
                                if (results3 == null) {
                                    results3 = new Intent();
                                }
                                // Each MIME type gets its own bundle under the prefixed key,
                                // holding the URI string under this input's result key.
                                for (Map.Entry<String, Uri> entry : resultData.entrySet()) {
                                    String mimeType2 = entry.getKey();
                                    Uri uri = entry.getValue();
                                    if (mimeType2 != null) {
                                        Bundle resultsBundle = results3.getBundleExtra("android.remoteinput.dataTypeResultsData" + mimeType2);
                                        if (resultsBundle == null) {
                                            resultsBundle = new Bundle();
                                        }
                                        resultsBundle.putString(remoteInput3.resultKey, uri.toString());
                                        results3.putExtra("android.remoteinput.dataTypeResultsData" + mimeType2, resultsBundle);
                                    }
                                }
                                // The updated results intent replaces the intent's clip data, so
                                // later reads by getClipDataIntent see it.
                                intent.setClipData(ClipData.newIntent("android.remoteinput.results", results3));
                            }
                        }
                    }
                    // The source read before the loop is written back, because adding results can
                    // replace the clip data that held it.
                    if (Build.VERSION.SDK_INT >= 28) {
                        RemoteInput.setResultsSource(intent, source);
                    } else {
                        Intent results4 = CompatRemoteInput.getClipDataIntent(intent);
                        if (results4 == null) {
                            results4 = new Intent();
                        }
                        results4.putExtra("android.remoteinput.resultsSource", source);
                        intent.setClipData(ClipData.newIntent("android.remoteinput.results", results4));
                    }
                } else {
                    Intent results5 = CompatRemoteInput.getClipDataIntent(intent);
                    if (results5 == null) {
                        results5 = new Intent();
                    }
                    Bundle resultsMap = results5.getBundleExtra("android.remoteinput.resultsData");
                    if (resultsMap == null) {
                        resultsMap = new Bundle();
                    }
                    // Only CharSequence values are copied into the results map; any other value
                    // type in data is left out.
                    for (CompatRemoteInput rin : remoteInputs3) {
                        Object results6 = data.get(rin.resultKey);
                        if (results6 instanceof CharSequence) {
                            resultsMap.putCharSequence(rin.resultKey, (CharSequence) results6);
                        }
                    }
                    results5.putExtra("android.remoteinput.resultsData", resultsMap);
                    intent.setClipData(ClipData.newIntent("android.remoteinput.results", results5));
                }
                try {
                    // An empty reply is never sent, although the promotion counter has already
                    // moved.
                    if (!sndmessage.isEmpty()) {
                        // Fires the reply action with this service as context and request code 0;
                        // a successful send returns at once.
                        act.actionIntent.send(this, 0, intent);
                        return;
                    }
                } catch (PendingIntent.CanceledException ex) {
                    // A cancelled PendingIntent means the notification's action can no longer be
                    // used, so the reply is dropped without logging.
                    return;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        // The helper and its DAOs are created here because onNotificationPosted queries them for
        // every matching notification.
        this.databaseHelper = new DatabaseHelper(this);
        this.userDao = this.databaseHelper.getRuntimeExceptionDao(User.class);
        this.userMsgDao = this.databaseHelper.getRuntimeExceptionDao(UserMsg.class);
        this.excludeDao = this.databaseHelper.getRuntimeExceptionDao(Exclude.class);
    }

    @Override
    public void onDestroy() {
        // Closing the helper leaves the DAO fields set but tied to a closed helper, so they are
        // not used after this point.
        this.databaseHelper.close();
        super.onDestroy();
    }

    /**
     * Filters the notification by package, sender and preferences, then picks a reply text and
     * passes it to sendReply; a notification without a sort key is cancelled instead of answered.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Only notifications from these two package names are handled; all others fall through
        // with no action.
        String[] packages = {"com.whatsapp", "com.whatsapp.w4b"};
        if (Arrays.asList(packages).indexOf(sbn.getPackageName()) != -1) {
            Notification notification = sbn.getNotification();
            if (notification != null) {
                Bundle extras = notification.extras;
                if (extras != null) {
                    // The sort key only decides between answering and cancelling; its value is not
                    // read further.
                    String sortKey = sbn.getNotification().getSortKey();
                    if (sortKey != null) {
                        // The title may arrive as a String or a SpannableString; any other type,
                        // or no title, gives "" so the later string calls never see null.
                        String title = extras.get("android.title") instanceof String ? extras.getString("android.title") : extras.get("android.title") instanceof SpannableString ? extras.get("android.title").toString() : "";
                        String sndmessage = extras.get("android.text") instanceof String ? extras.getString("android.text") : extras.get("android.text") instanceof SpannableString ? extras.get("android.text").toString() : "";
                        isGroupNotification(sbn);
                        String sender = title.trim();
                        // When '+' is the second character, all but digits and
                        // '+' are removed, e.g. "(+12) 34-56" becomes "+123456".
                        if (sender.indexOf('+') == 1) {
                            sender = sender.replaceAll("[^0-9+]*", "");
                        }
                        // A "(" after the first character cuts the name one character before it,
                        // e.g. "Alice (2 messages)" has "(" at index 6 and becomes "Alice".
                        String newSender = sender;
                        if (newSender.indexOf("(") > 0) {
                            newSender = newSender.substring(0, newSender.indexOf("(") - 1);
                        }
                        // With this preference on, a sender not found by the contacts lookup is
                        // skipped.
                        if (MyApplication.getInstance().preferences.getBoolean("Groupexcludestatus", false)) {
                            boolean exist = false;
                            // The phone lookup filter URI matches the encoded sender against
                            // contact phone numbers; only whether a row comes back is used.
                            Cursor cursor = this.context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(newSender)), new String[]{"_id", "display_name", "display_name"}, null, null, null);
                            if (cursor != null) {
                                try {
                                    // Goes on only when the lookup has a first row
                                    if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                                        cursor.close();
                                        exist = true;
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            if (!exist) {
                                return;
                            }
                        }
                        // With this preference on, senders that look like a bare number are
                        // skipped: "+49 170 1234" matches, while "Alice" or "49 170" do not.
                        if (MyApplication.getInstance().preferences.getBoolean("Unknownexcludestatus", false) && newSender.matches("^\\+{1}[0-9 ]+$")) {
                            return;
                        }
                        // A case-insensitive name match with any Exclude row ends handling with no
                        // reply.
                        List<Exclude> excludeList = this.excludeDao.queryAll();
                        if (excludeList != null && excludeList.size() > 0) {
                            for (int i = 0; i < excludeList.size(); i++) {
                                if (excludeList.get(i).getName().equalsIgnoreCase(newSender.toString())) {
                                    return;
                                }
                            }
                        }
                        if (MyApplication.getInstance().isReplyToAll()) {
                            // In reply-to-all mode, only the rules stored under userId 0 are used.
                            List<UserMsg> userMsgList = this.userMsgDao.queryByField("userId", 0);
                            String newMessage = null;
                            if (userMsgList != null && userMsgList.size() > 0) {
                                // The outer loop does not stop on a match, so when several rules
                                // match, the last one in list order wins.
                                for (int i2 = 0; i2 < userMsgList.size(); i2++) {
                                    if (userMsgList.get(i2).getSeparated()) {
                                        // A separated rule holds comma-separated keywords; each is
                                        // trimmed and compared, ignoring case, with the whole
                                        // message text, so "hi, hello" matches "Hello" but not
                                        // "hello there".
                                        String[] keywords = userMsgList.get(i2).getKeyword().split(",");
                                        if (keywords != null && keywords.length > 0) {
                                            int length = keywords.length;
                                            int i3 = 0;
                                            while (i3 < length) {
                                                if (!keywords[i3].trim().equalsIgnoreCase(sndmessage.toString())) {
                                                    i3++;
                                                } else {
                                                    newMessage = userMsgList.get(i2).getMessage();
                                                    // This break leaves only the keyword loop; the next
                                                    // rule is still checked.
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (userMsgList.get(i2).getKeyword().equalsIgnoreCase(sndmessage.toString())) {
                                        newMessage = userMsgList.get(i2).getMessage();
                                    }
                                }
                            }
                            // The default reply is used only when no rule matched and
                            // "Replystatus" is on, which it is when unset.
                            if (newMessage == null && MyApplication.getInstance().preferences.getBoolean("Replystatus", true)) {
                                newMessage = MyApplication.getInstance().getDefaultReply();
                            }
                            if (newMessage != null) {
                                sendReply(sbn.getNotification(), newMessage);
                            }
                        } else {
                            // Only users whose status is TRUE are considered, matched by name
                            // against the cleaned sender.
                            List<User> userList = userDao.queryByField("status", Boolean.TRUE);
                            for (int i4 = 0; i4 < userList.size(); i4++) {
                                // Each user whose name matches is handled in turn, with its own
                                // rules and its own call to sendReply.
                                if (newSender.toString().equalsIgnoreCase(userList.get(i4).getName())) {
                                    List<UserMsg> userMsgList2 = this.userMsgDao.queryByField("userId", userList.get(i4).getId());
                                    String newMessage2 = null;
                                    if (userMsgList2 != null && userMsgList2.size() > 0) {
                                        for (int i5 = 0; i5 < userMsgList2.size(); i5++) {
                                            if (userMsgList2.get(i5).getSeparated()) {
                                                String[] keywords2 = userMsgList2.get(i5).getKeyword().split(",");
                                                if (keywords2 != null && keywords2.length > 0) {
                                                    int length2 = keywords2.length;
                                                    int i6 = 0;
                                                    while (i6 < length2) {
                                                        if (!keywords2[i6].trim().equalsIgnoreCase(sndmessage.toString())) {
                                                            i6++;
                                                        } else {
                                                            newMessage2 = userMsgList2.get(i5).getMessage();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (userMsgList2.get(i5).getKeyword().equalsIgnoreCase(sndmessage.toString())) {
                                                newMessage2 = userMsgList2.get(i5).getMessage();
                                            }
                                        }
                                    }
                                    // With no matching rule, the user's own message is used if
                                    // defaults are enabled for it, else the busy_msg string
                                    // resource.
                                    if (newMessage2 == null && userList.get(i4).isDefualtEnable()) {
                                        if (userList.get(i4).getMessage() != null) {
                                            newMessage2 = userList.get(i4).getMessage();
                                        } else {
                                            newMessage2 = getString(R.string.busy_msg);
                                        }
                                    }
                                    if (newMessage2 != null) {
                                        sendReply(sbn.getNotification(), newMessage2);
                                    }
                                }
                            }
                        }
                    } else {
                        // Notifications from these packages that carry no sort key are cancelled
                        // by key instead of being answered.
                        cancelNotification(sbn.getKey());
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Stores false under "isStopByNotificationListener" in the "SHARED_VALUE" preferences on every
     * start command; START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.serviceRunning = false;
        SharedPreferences.Editor editor = getSharedPreferences("SHARED_VALUE", MODE_PRIVATE).edit();
        editor.putBoolean("isStopByNotificationListener", this.serviceRunning);
        editor.apply();
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }
}
