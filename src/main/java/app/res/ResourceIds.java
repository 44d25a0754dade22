/*
 * Publishes the lbl_about_title string resource id as one shared constant.
 */
package app.res;

import androidx.annotation.StringRes;

import app.R;

/** App-wide resources stable id. */
public abstract class ResourceIds {

    @StringRes
    public static final int resId = R.string.lbl_about_title;
}
