/*
 * Checks that LJActivityNonRestorable neither takes back view state from a saved bundle nor writes
 * any. A plain Activity holding an EditText with "typed" fills the bundle. The target is then
 * created, restored and post-created with that bundle, and the test expects its EditText still
 * empty and its own saved bundle empty.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LJActivityNonRestorableTest {

    @Test
    public void neitherRestoresNorSavesState() {
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        plain.get().setContentView(editText(plain.get(), "typed"));
        Bundle state = new Bundle();
        plain.saveInstanceState(state);

        ActivityController<LJActivityNonRestorable> controller = Robolectric.buildActivity(LJActivityNonRestorable.class).create(state);
        EditText edit = editText(controller.get(), "");
        controller.get().setContentView(edit);
        controller.start().restoreInstanceState(state).postCreate(state).resume();
        assertEquals("", edit.getText().toString());

        Bundle outState = new Bundle();
        controller.saveInstanceState(outState);
        assertTrue(outState.isEmpty());
    }

    private static EditText editText(Activity activity, String text) {
        EditText edit = new EditText(activity);
        // Both EditTexts share id 1 because view state is restored by id; with different ids the
        // empty-text check would pass anyway and prove nothing.
        edit.setId(1);
        edit.setText(text);
        return edit;
    }
}
