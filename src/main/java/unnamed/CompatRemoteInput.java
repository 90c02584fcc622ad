/*
 * Carries a remote input's fields as plain values, so they can be built from bundles or from
 * platform objects alike, and turns them back into platform RemoteInput objects. getClipDataIntent
 * reads the results intent that the platform stores remote input replies under.
 */
package unnamed;

import android.app.RemoteInput;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Set;

/** A reply field of a notification action, on every API level. */
public class CompatRemoteInput {
    public final String resultKey;
    public final CharSequence label;
    public final CharSequence[] choices;
    public final boolean allowFreeFormInput;
    public final Bundle extras;
    public final Set<String> allowedDataTypes;

    public CompatRemoteInput(String resultKey, CharSequence label, CharSequence[] choices, boolean allowFreeFormInput, Bundle extras, Set<String> allowedDataTypes) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    public static RemoteInput toPlatformInput(CompatRemoteInput src) {
        RemoteInput.Builder builder = new RemoteInput.Builder(src.resultKey).setLabel(src.label).setChoices(src.choices).setAllowFreeFormInput(src.allowFreeFormInput).addExtras(src.extras);
        // Data types are set only from API 26 on and only when a set was given; below 26 they are
        // dropped.
        if (Build.VERSION.SDK_INT >= 26 && src.allowedDataTypes != null) {
            for (String type : src.allowedDataTypes) {
                builder.setAllowDataType(type, true);
            }
        }
        return builder.build();
    }

    public static RemoteInput[] toPlatformInputs(CompatRemoteInput[] srcArray) {
        if (srcArray == null) {
            // A null array maps to null, not to an empty array, so callers must check.
            return null;
        }
        RemoteInput[] result = new RemoteInput[srcArray.length];
        for (int i = 0; i < srcArray.length; i++) {
            result[i] = toPlatformInput(srcArray[i]);
        }
        return result;
    }

    /** The results intent kept in the intent's clip data under "android.remoteinput.results", or null. */
    public static Intent getClipDataIntent(Intent intent) {
        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            return null;
        }
        ClipDescription description = clipData.getDescription();
        // Both the intent MIME type and the exact label must match; any other clip data counts as
        // no results.
        if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT) || !"android.remoteinput.results".contentEquals(description.getLabel())) {
            return null;
        }
        // Only the first clip item is read.
        return clipData.getItemAt(0).getIntent();
    }
}
