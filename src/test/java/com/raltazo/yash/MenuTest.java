/*
 * Clicks options menu items through Robolectric's activity shadow and checks the dialogs they open
 * and what the choices change. Theme and country choices are saved in the "UserSetting"
 * preferences and take effect only after the activity finishes, so those tests call restart() to
 * build a new activity from the intent the old one started. Only then do they read colours from
 * the theme, view backgrounds and the screen's text colour. The rate test inspects the intent the
 * item starts, and the tips test checks the message of the dialog it reopens.
 */
package com.raltazo.yash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The menu items, clicked as a user would, and their dialogs' views. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog menu(int item) {
        // The most recent dialog is the one this menu item just opened.
        shadowOf(activity).clickMenuItem(item);
        return ShadowDialog.getLatestDialog();
    }

    /** Follows the restart that a choice asks for, as the host would. */
    private void restart() {
        // A theme choice must finish the current activity; the new one is built from the intent it
        // started, as the system would relaunch it.
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private String saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserSetting", 0).getString("color", null);
    }

    private int colorPrimaryDark() {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
        // With resolveRefs true, data holds the final colour rather than a reference.
        return value.data;
    }

    private int background(int id) {
        // Assumes a plain colour background; any other drawable makes the cast fail.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private int textColor() {
        return ((EditText) activity.findViewById(R.id.result)).getCurrentTextColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id, null);
    }

    @Test
    public void colourThemeIsSavedAndAppliedOnRestart() {
        menu(R.id.action_theme).findViewById(R.id.red).performClick();
        assertEquals("red", saved());
        restart();
        assertEquals(0xFFB71C1C, colorPrimaryDark());

        menu(R.id.action_theme).findViewById(R.id.battery_saver).performClick();
        restart();
        // Battery saver gives black backgrounds to digits and the extra row, with white screen
        // text.
        assertEquals(color(R.color.black), background(R.id.digit_button_5));
        assertEquals(color(R.color.black), background(R.id.op1));
        assertEquals(color(R.color.white), textColor());

        menu(R.id.action_theme).findViewById(R.id.random).performClick();
        assertEquals("random", saved());
        restart();
        // Only "random" is saved, so the relaunched theme may be any entry of the androidthemes
        // array, and a match with any of them passes.
        TypedArray themes = activity.getResources().obtainTypedArray(R.array.androidthemes);
        boolean listed = false;
        for (int i = 0; i < themes.length(); i++) {
            listed |= themes.getResourceId(i, 0) == activity.getThemeResId();
        }
        assertTrue(listed);
    }

    @Test
    public void countryThemeSetsFlagTitleAndColours() {
        int[] buttons = {R.id.india_button, R.id.usa_button, R.id.canada_button};
        String[] titles = {"\uD83C\uDDEE\uD83C\uDDF3 India", "\uD83C\uDDFA\uD83C\uDDF8 USA", "\uD83C\uDDE8\uD83C\uDDE6 Canada"};
        int[] screens = {R.color.india_blue, R.color.usa_blue, R.color.gray};
        int[] digits = {R.color.india_green, R.color.usa_blue, R.color.canada_red};
        // Each flag choice relaunches with the country in the title, its own screen text and digit
        // colours, and a white screen background.
        for (int i = 0; i < buttons.length; i++) {
            menu(R.id.action_countries).findViewById(buttons[i]).performClick();
            restart();
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
            assertEquals(color(screens[i]), textColor());
            assertEquals(color(digits[i]), background(R.id.digit_button_5));
            assertEquals(color(R.color.white), background(R.id.TextLayout));
        }
        // After the loop the Canada theme is active, and the extra-row chooser's text follows it
        // in gray.
        activity.findViewById(R.id.op1).performLongClick();
        assertEquals(color(R.color.gray), ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.croot)).getCurrentTextColor());
    }

    @Test
    public void secretCodesOpenTheirCountryTheme() {
        int[] codes = {R.string.code_brazil, R.string.code_argentina, R.string.code_canada};
        String[] countries = {"Brazil", "Argentina", "Canada"};
        for (int i = 0; i < codes.length; i++) {
            // Each character of the code is pressed as a key label; "=" then shows "Secret Mode!"
            // instead of a result and saves the lower-case country as the colour setting.
            for (char c : activity.getString(codes[i]).toCharArray()) {
                Start.find(activity, String.valueOf(c)).performClick();
            }
            Start.find(activity, "=").performClick();
            assertEquals("Secret Mode!", ((EditText) activity.findViewById(R.id.result)).getText().toString());
            assertEquals(countries[i].toLowerCase(), saved());
            restart();
            // After the relaunch the title ends with a space and the country name.
            assertTrue(activity.getSupportActionBar().getTitle().toString().endsWith(" " + countries[i]));
        }
    }

    @Test
    public void voteShowsTheLinkAndCloses() {
        Dialog vote = menu(R.id.action_vote);
        assertEquals("https://goo.gl/XOu0UC", shadowOf((WebView) vote.findViewById(R.id.webview)).getLastLoadedUrl());
        // The close image dismisses the vote dialog.
        vote.findViewById(R.id.imageView_close).performClick();
        assertFalse(vote.isShowing());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebListing() {
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // By default Robolectric records a started intent without resolving it, so the first click
        // yields the store intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.raltazo.yash"), store.getData());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.raltazo.yash"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves fails; the store
        // intent has no handler, so the activity must fall back to the web listing, which the fake
        // browser entry lets through.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void tipsShowAgain() {
        // Dismisses the dialog left open by start(), so the check below concerns only the one the
        // menu opens.
        ShadowDialog.getLatestDialog().dismiss();
        Dialog tips = menu(R.id.action_tips);
        assertTrue(tips.isShowing());
        assertEquals(activity.getString(R.string.tips), ((TextView) tips.findViewById(android.R.id.message)).getText().toString());
    }
}
