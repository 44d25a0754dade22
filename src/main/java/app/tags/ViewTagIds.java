package app.tags;

import androidx.annotation.IdRes;

import app.R;

/** App-wide view tag stable id. */
public abstract class ViewTagIds {

    /**
     * Single id key under which ViewTags stores payloads on any view.
     */
    @IdRes
    public static final int tagKeyId = R.id.tag_result_key;
}
