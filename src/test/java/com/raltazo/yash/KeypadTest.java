/*
 * Drives MainActivity's keypad under Robolectric by pressing buttons found by their visible label,
 * then reading the EditText screen to check typing, deleting, calculating, roots and the
 * long-press chooser of the extra row. Each test gets a fresh activity from start(). calc() sets
 * the screen text directly before pressing "=", so evaluator cases need no typing. Labels change
 * during a session (DEL becomes CLR after a result), so each press must use the label currently
 * shown.
 */
package com.raltazo.yash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Typing, deleting, calculating, roots and the extra row, through the real keys. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Button key(int id) {
        return (Button) activity.findViewById(id);
    }

    private EditText screen() {
        return (EditText) activity.findViewById(R.id.result);
    }

    /** Presses the keypad keys with these labels. */
    private String press(String... labels) {
        for (String label : labels) {
            // Start.find searches an open dialog before the activity and throws when no button
            // carries the label, so a stale label fails the test at once.
            Start.find(activity, label).performClick();
        }
        return screen().getText().toString();
    }

    /** Puts the expression on the screen and presses "=". */
    private String calc(String expression) {
        screen().setText(expression);
        return press("=");
    }

    @Test
    public void typingAppendsLabelsAndNeverShowsTheKeyboard() {
        long now = SystemClock.uptimeMillis();
        // A down and up touch on the screen must not bring up the soft keyboard; input comes only
        // from the keypad.
        screen().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        assertEquals("12+3×4÷5-6.7^8%", press("1", "2", "+", "3", "×", "4", "÷", "5", "-", "6", ".", "7", "^", "8", "%"));
        assertEquals("DEL", key(R.id.back_space).getText().toString());
        calc("5×-3");
        assertEquals("Invalid Input", screen().getText().toString());
        // After an error message the next digit replaces it, giving "9" rather than the message
        // with 9 appended.
        assertEquals("9", press("9"));
    }

    @Test
    public void deleteRemovesOneLongPressAndClrClearAll() {
        press("1", "2", "3");
        assertEquals("12", press("DEL"));
        key(R.id.back_space).performLongClick();
        assertEquals("", screen().getText().toString());

        press("1", "2", "+", "3", "=");
        // Once "=" shows a result the delete key reads CLR; pressing CLR empties the screen and
        // the label returns to DEL.
        assertEquals("CLR", key(R.id.back_space).getText().toString());
        assertEquals("", press("CLR"));
        assertEquals("DEL", key(R.id.back_space).getText().toString());
    }

    @Test
    public void equalsCalculates() {
        assertEquals("15", press("1", "2", "+", "3", "="));
        assertEquals("12", calc("12"));
    }

    @Test
    public void rootKeysReplaceTheNumber() {
        assertEquals("4", press("1", "6", "√"));
        assertEquals("CLR", key(R.id.back_space).getText().toString());
        // The key reads CLR after the root, so pressing "DEL" here would find no button.
        press("CLR", "2", "+", "2");
        // Roots apply only to a lone number; an expression such as 2+2 gives the error.
        assertEquals("Invalid Input", press("√"));
    }

    @Test
    public void extraRowChooserRelabelsActsAndIsRestored() {
        int[] keys = {R.id.op1, R.id.op2, R.id.op3};
        String[] labels = {"∛", "!", "^"};
        int[] choices = {R.id.croot, R.id.fact, R.id.pow};
        String[] screens = {"3", "27!", "27^"};
        // Each long-press opens a chooser, and the picked item relabels that key and acts on "27"
        // at once: the cube root replaces it with 3, while factorial and power append their sign.
        for (int i = 0; i < keys.length; i++) {
            screen().setText("27");
            key(keys[i]).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(choices[i]).performClick();
            assertEquals(labels[i], key(keys[i]).getText().toString());
            assertEquals(screens[i], screen().getText().toString());
        }
        // The choice is stored under the key's id name as an item name, not as its label; the
        // fresh activity below must read it back.
        assertEquals("croot", RuntimeEnvironment.getApplication()
                .getSharedPreferences("UserSetting", 0).getString("op1", null));

        start();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(labels[i], key(keys[i]).getText().toString());
        }
        screen().setText("");
        assertEquals("4!", press("4", "!"));
    }

    @Test
    public void operatorsRunLeftToRightWithPercentAndFactorial() {
        // No precedence: 2+3×4 is (2+3)×4 = 20. A percent after + takes that share of the running
        // value (200+10% is 220), after × or alone it divides by 100 (50×10% is 5). Factorial
        // binds to its number first (2+3! is 2+6 = 8) and only once, on whole numbers.
        assertEquals("20", calc("2+3×4"));
        assertEquals("220", calc("200+10%"));
        assertEquals("5", calc("50×10%"));
        assertEquals("0.5", calc("50%"));
        assertEquals("120", calc("5!"));
        assertEquals("8", calc("2+3!"));
        assertEquals("225", calc("200+10%+5"));
        assertEquals("Invalid Input", calc("2.5!"));
        assertEquals("Invalid Input", calc("3+2.5!"));
        assertEquals("Invalid Input", calc("5!!"));
    }

    @Test
    public void malformedExpressionsAreInvalid() {
        assertEquals("Invalid Input", calc("1.2.3+1"));
        assertEquals("Invalid Input", calc("5×-3"));
        assertEquals("Invalid Input", calc("×5"));
        assertEquals("Invalid Input", calc("5+"));
        assertEquals("Invalid Input", calc("2^."));
        assertEquals("4.6", calc("1.2+3.4"));
    }

    @Test
    public void leadingSignAndEarlierResults() {
        assertEquals("-2", calc("-5+3"));
        assertEquals("-5", calc("-5"));
        // Small results switch to E notation, and pressing an operator next continues from the
        // shown result, so +1= gives 1.00001.
        assertEquals("1E-5", calc("1÷100000"));
        assertEquals("1.00001", press("+", "1", "="));
        assertEquals("-1E-5", calc("0-1÷100000"));
        assertEquals("0.99999", press("+", "1", "="));
        // Grouping commas in typed input are accepted.
        assertEquals("1,025", calc("1,024+1"));
    }

    @Test
    public void resultsAreFormatted() {
        // Results get thousands separators, at most ten decimals (1÷3), E notation for a million
        // squared, and a plain 0.
        assertEquals("1,024", calc("2^10"));
        assertEquals("123,456", calc("123456×1"));
        assertEquals("-1,234,567.5", calc("-1234567.5×1"));
        assertEquals("0.3333333333", calc("1÷3"));
        assertEquals("1E12", calc("1000000×1000000"));
        assertEquals("0", calc("5-5"));
    }
}
