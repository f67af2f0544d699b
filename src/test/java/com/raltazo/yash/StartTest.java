/*
 * Checks the first launch: a saved green theme is applied, the action bar, screen and DEL key are
 * present, and one tips dialog shows; a second launch in the same test shows no further dialog.
 */
package com.raltazo.yash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The activity opens in the saved theme, with its action bar, screen and keys. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensInSavedThemeAndShowsTipsOnFirstStartOnly() {
        // commit() writes synchronously, so the setting is in place before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSetting", Context.MODE_PRIVATE)
                .edit().putString("color", "green").commit();

        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue dark = new TypedValue();
        first.getTheme().resolveAttribute(R.attr.colorPrimaryDark, dark, true);
        assertEquals(0xFF1B5E20, dark.data);
        assertTrue(first.getSupportActionBar().isShowing());
        assertNotNull((EditText) first.findViewById(R.id.result));
        assertEquals("DEL", ((android.widget.Button) first.findViewById(R.id.back_space)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Shown dialogs are counted over the whole test, so a count still at 1 after the second
        // build means that launch showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
