/*
 * Checks that ViewTags.setTag stores a value under the tag_result_key id, where View.getTag can
 * read it, and that setting null clears it.
 */
package app.tags;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTagsTest {

    @Test
    public void setTagStoresUnderTheSharedKeyAndNullReplaces() {
        View view = new View(RuntimeEnvironment.getApplication());
        // An empty anonymous implementation is enough, since only identity is checked, with
        // assertSame.
        ViewTagValue value = new ViewTagValue() {};

        ViewTags.setTag(view, value);
        assertSame(value, view.getTag(is.seldavel.R.id.tag_result_key));
        ViewTags.setTag(view, null);
        assertNull(view.getTag(app.R.id.tag_result_key));
    }
}
