/*
 * Keeps the running application as a static singleton and opens the SHARED_VALUE settings file
 * once, so every reader shares one preferences object and one editor. getInstance returns null
 * until onCreate has run.
 */
package autoreply.messages.chatreply.assistant;

import android.app.Application;
import android.content.SharedPreferences;

public class MyApplication extends Application {
    private static MyApplication instance;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The same SHARED_VALUE file the service writes on each start command.
        this.preferences = getSharedPreferences("SHARED_VALUE", MODE_PRIVATE);
        // A single editor is kept for the whole process; changes made through it take effect only
        // after commit or apply.
        this.editor = this.preferences.edit();
    }

    public boolean isReplyToAll() {
        return this.preferences.getBoolean("ReplyToAll", true);
    }

    public String getDefaultReply() {
        return this.preferences.getString("DefaultReply", getString(R.string.busy_msg));
    }
}
