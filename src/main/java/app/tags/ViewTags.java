/*
 * Stores a ViewTagValue on a view under the shared ViewTagIds key, so any code reading that key
 * finds it.
 */
package app.tags;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** View tag helpers for typed payloads. */
public abstract class ViewTags {

    public static final void setTag(@NonNull final View view, @Nullable final ViewTagValue value) {
        view.setTag(ViewTagIds.tagKeyId, value);
    }
}
