/*
 * Runs a one-screen calculator. Digit and operator buttons append their labels to the result
 * field, and calc evaluates the typed expression strictly left to right. sqroot and cuberoot
 * replace the field with a computed value. The "UserSetting" preferences control the look:
 * onCreate reads the stored theme and the three configurable operation buttons before building the
 * view, and theme choices write a preference and restart the activity so onCreate runs again with
 * the new value. The back_space button switches between single-character delete (bound by
 * onDigitClicked) and clear-all (bound by makeDEL after each result), and the fields b and
 * opbutton carry the long-pressed button into the dialog that changeOperation opens.
 */
package com.raltazo.yash;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Operation button most recently long-pressed; the listeners in changeOperation's dialog call
     * setOperation on this button when a choice is made.
     */
    private Button b;
    /**
     * Preference key of that same button, "op1", "op2" or "op3". It is set together with b before
     * changeOperation runs, so the chosen operation is saved under the right key.
     */
    private String opbutton;
    /**
     * Background of the result field as inflated. It is saved once in onCreate so formatEditText
     * can put it back whenever the field becomes empty.
     */
    Drawable originalDrawable;
    /**
     * Set while onCreate picks the theme and then read to repaint the views in black and white;
     * showTips also reads it to choose its dialog style.
     */
    boolean batt_sav = false;   //Is battery saver theme chosen?
    /**
     * Read by changeOperation to draw the picker's button text in gray under this theme.
     */
    boolean canada = false;     //Is Canada selected?
    /**
     * Written by calc after each successful evaluation with the same value that format puts on
     * screen.
     */
    double ans = 0;             //Stores result from last calculation on screen
    /**
     * Filled from string resources in onCreate. calc compares the entire typed text against each
     * entry before trying to evaluate it.
     */
    String[] codes = new String[3]; //Stores secret codes for easter egg

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is attached, so this call comes
        // before everything else in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //Set Theme based on user preference

        SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
        // A missing key yields "default". That value, like any other value not matched below (for
        // example "random"), falls through to the random-theme branch.
        String color = prefs.getString("color", "default");
        String display_tip = prefs.getString("firsttime", "default");

        // Any value other than "no", including the missing-key default, counts as a first launch.
        // commit writes the flag synchronously, so the tips appear only on that launch.
        if(!display_tip.equals("no")) { // First Time
            showTips();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firsttime", "no");
            editor.commit();
        }
        // Loaded before any input is possible because calc checks the typed text against these
        // strings on every evaluation.
        codes[0] = getResources().getString(R.string.code_brazil);
        codes[1] = getResources().getString(R.string.code_argentina);
        codes[2] = getResources().getString(R.string.code_canada);

        // setTheme only affects views inflated after it, so this whole chain must stay above
        // setContentView.
        if(color.equals("red")) {
            setTheme(R.style.ThemeRed);
        } else if (color.equals("pink")) {
            setTheme(R.style.ThemePink);
        } else if (color.equals("orange")) {
            setTheme(R.style.ThemeOrange);
        } else if (color.equals("green")) {
            setTheme(R.style.ThemeGreen);
        } else if (color.equals("blue")) {
            setTheme(R.style.ThemeBlue);
        } else if (color.equals("brown")) {
            setTheme(R.style.ThemeBrown);
        } else if (color.equals("yellow")) {
            setTheme(R.style.ThemeYellow);
        } else if (color.equals("purple")) {
            setTheme(R.style.ThemePurple);
        } else if (color.equals("cyan")) {
            setTheme(R.style.ThemeCyan);
        } else if (color.equals("lime")) {
            setTheme(R.style.ThemeLime);
        } else if (color.equals("batt_sav")) {
            setTheme(R.style.ThemeBat_Saver);
            batt_sav = true;
        } else if (color.equals("india")) {
            setTheme(R.style.ThemeIndia);
        } else if (color.equals("usa")) {
            setTheme(R.style.ThemeUSA);
        } else if (color.equals("brazil")) {
            setTheme(R.style.ThemeBrazil);
        } else if (color.equals("argentina")) {
            setTheme(R.style.ThemeArgentina);
        } else if (color.equals("canada")) {
            setTheme(R.style.ThemeCanada);
            canada = true;
        } else {                                      //default theme - choose random theme
            // Draws a uniformly random index: Math.random() lies in [0,1), so for an array of 10
            // styles the product truncates to 0..9. ThemeLime is the fallback id if an entry is
            // not a resource.
            TypedArray styles = getResources().obtainTypedArray(R.array.androidthemes);
            int r = (int) (Math.random() * styles.length());
            // If the drawn style is the battery-saver one, the flag is set so the black colour
            // scheme below is applied just as for an explicit choice.
            if(styles.getResourceId(r, R.style.ThemeLime) == R.style.ThemeBat_Saver) batt_sav = true;
            setTheme(styles.getResourceId(r, R.style.ThemeLime));
            styles.recycle();
        }
        setContentView(R.layout.activity_main);
        // Removes the action bar shadow and the default title; the country themes below write
        // their own titles.
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");


        // These lookups need the inflated layout, so they come after setContentView.
        final Button buttonE = findViewById(R.id.back_space);
        final Button buttonOP1 = findViewById(R.id.op1);
        final Button buttonOP2 = findViewById(R.id.op2);
        final Button buttonOP3 = findViewById(R.id.op3);


        // The style alone does not recolour these views, so battery saver and each country theme
        // repaint them through setThemeColors once the layout exists.
        if(batt_sav){                      //Set battery saver theme color scheme
            setThemeColors(R.color.black, R.color.white, R.color.black,
                    R.color.black, R.color.black, R.color.black);
        }

        if(color.equals("india")) {                  //Set theme colors for India
            getSupportActionBar().setTitle("\uD83C\uDDEE\uD83C\uDDF3 India");
            setThemeColors(R.color.white, R.color.india_blue, R.color.india_green,
                    R.color.india_saffron, R.color.india_green, R.color.india_saffron);
        }

        if(color.equals("usa")) {                  //Set theme colors for USA
            getSupportActionBar().setTitle("\uD83C\uDDFA\uD83C\uDDF8 USA");
            setThemeColors(R.color.white, R.color.usa_blue, R.color.usa_blue,
                    R.color.usa_red, R.color.usa_blue, R.color.usa_red);
        }

        if(color.equals("brazil")) {                  //Set theme colors for Brazil
            getSupportActionBar().setTitle("\uD83C\uDDE7\uD83C\uDDF7 Brazil");
            setThemeColors(R.color.white, R.color.brazil_blue, R.color.brazil_blue,
                    R.color.brazil_yellow, R.color.brazil_green, R.color.brazil_yellow);
        }

        if(color.equals("argentina")) {                  //Set theme colors for Argentina
            getSupportActionBar().setTitle("\uD83C\uDDE6\uD83C\uDDF7 Argentina");
            setThemeColors(R.color.white, R.color.argentina_yellow, R.color.argentina_blue,
                    R.color.argentina_yellow, R.color.argentina_blue, R.color.argentina_blue);
        }

        if(color.equals("canada")) {                  //Set theme colors for Canada
            getSupportActionBar().setTitle("\uD83C\uDDE8\uD83C\uDDE6 Canada");
            setThemeColors(R.color.white, R.color.gray, R.color.canada_red,
                    R.color.canada_red, R.color.canada_red, R.color.canada_red);
            // The decor view belongs to the window and holds the system UI visibility flags.
            View decorView = getWindow().getDecorView();

            // The light status bar flag exists only from Android 6.0 (API 23) on. It turns the
            // status bar icons dark so they stay readable against this theme's light bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        //Set secondary button operations based on user preference

        String sop1 = prefs.getString("op1", "default");
        // Each stored value is one of the names setOperation recognises. "default" matches none of
        // them, so a button keeps its layout text and handler until the user picks an operation.
        String sop2 = prefs.getString("op2", "default");
        String sop3 = prefs.getString("op3", "default");

        setOperation(sop1, buttonOP1);
        setOperation(sop2, buttonOP2);
        setOperation(sop3, buttonOP3);

        //Long clicks

        buttonE.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                EditText result = findViewById(R.id.result);
                result.setText("");
                formatEditText();
                return true;
            }
        });

        // Each long press records which button and which preference key are being reconfigured,
        // then opens the picker. The picker's listeners read b and opbutton, so both must be set
        // before changeOperation is called.
        buttonOP1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                opbutton = "op1";
                b = (Button) arg0;
                changeOperation(b);
                return true;
            }
        });

        buttonOP2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                opbutton = "op2";
                b = (Button) arg0;
                changeOperation(b);
                return true;
            }
        });

        buttonOP3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                opbutton = "op3";
                b = (Button) arg0;
                changeOperation(b);
                return true;
            }
        });

        EditText editText = findViewById(R.id.result);
        originalDrawable = editText.getBackground();
        // The field accepts touches for cursor placement but must never raise the keyboard. The
        // event goes to the view's own handler first, then the soft input is hidden, and returning
        // true stops any other touch handling.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });


    }

    /**
     * All six arguments are colour resource ids, not colour values. bc paints the filler and text
     * area, tc the result text, oc the three operation buttons, cc back_space, dc the digits,
     * decimal point and equals, and aoc the four arithmetic operators. Views are looked up by id
     * on each call, so this must run after setContentView.
     */
    public void setThemeColors(int bc, int tc, int oc, int cc, int dc, int aoc) {//Set theme colors
        final Button buttonE = findViewById(R.id.back_space);
        final Button buttonOP1 = findViewById(R.id.op1);
        final Button buttonOP2 = findViewById(R.id.op2);
        final Button buttonOP3 = findViewById(R.id.op3);
        final Button buttonA = findViewById(R.id.plus);
        final Button buttonS = findViewById(R.id.minus);
        final Button buttonP = findViewById(R.id.multiply);
        final Button buttonD = findViewById(R.id.divide);

        final Button[] button = new Button[] {
                findViewById(R.id.digit_button_1),
                findViewById(R.id.digit_button_2),
                findViewById(R.id.digit_button_3),
                findViewById(R.id.digit_button_4),
                findViewById(R.id.digit_button_5),
                findViewById(R.id.digit_button_6),
                findViewById(R.id.digit_button_7),
                findViewById(R.id.digit_button_8),
                findViewById(R.id.digit_button_9),
                findViewById(R.id.digit_button_decimal),
                findViewById(R.id.digit_button_0),
                findViewById(R.id.equals),
        };
        LinearLayout filler = findViewById(R.id.filler);
        RelativeLayout textLayout = findViewById(R.id.TextLayout);
        EditText output = findViewById(R.id.result);
        for(int i = 0; i < button.length; i++) {
            button[i].setBackgroundResource(dc);
        }
        filler.setBackgroundResource(bc);
        textLayout.setBackgroundResource(bc);
        // Text colour needs a resolved ARGB value, so the id is converted here; the background
        // calls accept the resource id directly.
        output.setTextColor(ContextCompat.getColor(getApplicationContext(),tc));
        buttonA.setBackgroundResource(aoc);
        buttonS.setBackgroundResource(aoc);
        buttonP.setBackgroundResource(aoc);
        buttonD.setBackgroundResource(aoc);
        buttonOP1.setBackgroundResource(oc);
        buttonOP2.setBackgroundResource(oc);
        buttonOP3.setBackgroundResource(oc);
        buttonE.setBackgroundResource(cc);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_theme) {      //Choose themes

            // Each colour button stores its name under "color", then restarts the activity so
            // onCreate applies the new theme. commit writes synchronously, so the value is saved
            // before the new instance reads it.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.colour_selection);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);



            final Button red = dialog.findViewById(R.id.red);
            final Button orange = dialog.findViewById(R.id.orange);
            final Button green = dialog.findViewById(R.id.green);
            final Button pink = dialog.findViewById(R.id.pink);
            final Button blue = dialog.findViewById(R.id.blue);
            final ImageView random = dialog.findViewById(R.id.random);
            final Button brown = dialog.findViewById(R.id.brown);
            final Button yellow = dialog.findViewById(R.id.yellow);
            final Button batt_sav = dialog.findViewById(R.id.battery_saver);
            final Button cyan = dialog.findViewById(R.id.cyan);
            final Button purple = dialog.findViewById(R.id.purple);
            final Button lime = dialog.findViewById(R.id.lime);

            SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
            final Editor editor = prefs.edit();

            red.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "red");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            pink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "pink");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            orange.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "orange");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            green.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "green");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            blue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "blue");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            brown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "brown");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            random.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "random" matches no branch in onCreate, so it lands in the random-theme case
                    // and a fresh theme is drawn on every launch.
                    editor.putString("color", "random");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            yellow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "yellow");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            cyan.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "cyan");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            purple.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "purple");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            batt_sav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "batt_sav");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            lime.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "lime");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        } else if(id == R.id.action_countries){      //Choose country themes

            // Works the same way as the colour dialog but stores country names, which onCreate
            // maps to a flag title and a custom colour scheme.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.country_selection);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);

            final ImageView india_button = dialog.findViewById(R.id.india_button);
            final ImageView usa_button = dialog.findViewById(R.id.usa_button);
            final ImageView brazil_button = dialog.findViewById(R.id.brazil_button);
            final ImageView canada_button = dialog.findViewById(R.id.canada_button);
            final ImageView argentina_button = dialog.findViewById(R.id.argentina_button);

            SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
            final Editor editor = prefs.edit();

            india_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "india");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            usa_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "usa");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            canada_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("color", "canada");
                    editor.commit();
                    restartActivity();    //Update theme
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        } else if(id == R.id.action_vote) {         //Vote for \ suggest themes
            // Shows a web page inside a dialog. The page loads after the dialog is already
            // visible, and the close icon only dismisses the dialog.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.vote_view);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.show();

            final ImageView close = dialog.findViewById(R.id.imageView_close);

            WebView myWebView = dialog.findViewById(R.id.webview);
            // A plain WebViewClient keeps link navigation inside this WebView instead of passing
            // it to an external browser. JavaScript is switched on for the page.
            myWebView.setWebViewClient(new WebViewClient());
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            myWebView.loadUrl("https://goo.gl/XOu0UC");
        }
        // The vote branch has no return, so after it control passes through these checks, which do
        // not match its id, and reaches the superclass call.
        if(id == R.id.action_rate){
            // The market: scheme targets an installed store app. If no activity handles it,
            // ActivityNotFoundException triggers the fallback to the store's web page for the same
            // package name.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }

        // Lets the user see the first-launch tips again at any time.
        if(id == R.id.action_tips) {

            showTips();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the button's label and replaces its click handler for the named operation; any other
     * name, such as "default", leaves the button unchanged. The two roots act on the whole field
     * at once. pow, per and fact append the button's own label through onDigitClicked, so those
     * labels must stay exactly the symbols calc parses: ^, % and !.
     */
    public void setOperation(String o, Button button) {         //Set operation symbols of extra row
        if(o.equals("root")) {
            button.setText("√");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sqroot(v);
                }
            });
        } else if (o.equals("croot")) {
            button.setText(R.string.cuberoot);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cuberoot(v);
                }
            });
        } else if (o.equals("pow")) {
            button.setText("^");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitClicked(v);      //Simply append "^" operation to expression
                }
            });
        } else if (o.equals("per")) {
            button.setText("%");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitClicked(v);
                }
            });
        } else if (o.equals("fact")) {
            button.setText("!");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitClicked(v);
                }
            });
        }
    }

    /**
     * Opens the picker for the button held in b and the key held in opbutton. The picker is
     * coloured from the current theme's colorPrimaryDark so it matches the screen.
     */
    public void changeOperation(Button button) {                //Launch operation selection dialog

        final Dialog dialog = new Dialog(this);
        dialog.getContext().setTheme(R.style.CustomDialog);
        dialog.setContentView(R.layout.operation_selection);

        // With resolveRefs set to true, references are followed through to the final value, so
        // typedValue.data holds the ARGB colour. That value is used directly for the window and
        // button backgrounds.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute (R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;                        //Set secondary theme color
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        dialog.setCancelable(true);

        Button root = dialog.findViewById(R.id.root);
        Button croot = dialog.findViewById(R.id.croot);
        Button pow = dialog.findViewById(R.id.pow);
        Button per = dialog.findViewById(R.id.percent);
        Button fact = dialog.findViewById(R.id.fact);

        root.setBackgroundColor(color);
        croot.setBackgroundColor(color);
        pow.setBackgroundColor(color);
        per.setBackgroundColor(color);
        fact.setBackgroundColor(color);

        // Under the Canada theme the default text colour would not stand out on the dialog
        // background, so the text is switched to gray.
        if(canada) {                            //Special conditon for Canada theme
            int gray = ContextCompat.getColor(getApplicationContext(), R.color.gray);
            root.setTextColor(gray);
            croot.setTextColor(gray);
            pow.setTextColor(gray);
            per.setTextColor(gray);
            fact.setTextColor(gray);
        }

        final SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
        final Editor editor = prefs.edit();
        final EditText editText = findViewById(R.id.result);

        // Each choice saves the operation under the pressed button's key, rebinds that button
        // through setOperation, and applies the operation once right away. The roots recompute the
        // field immediately; the other three append their symbol directly.
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(opbutton, "root");
                editor.commit();
                setOperation("root", b);
                sqroot(v);
                dialog.dismiss();
            }
        });

        croot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(opbutton, "croot");
                editor.commit();
                setOperation("croot", b);
                cuberoot(v);
                dialog.dismiss();
            }
        });

        pow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(opbutton, "pow");
                editor.commit();
                setOperation("pow", b);
                // This append bypasses onDigitClicked, so formatEditText and the DEL rebinding do
                // not run for this one symbol.
                editText.append("^");
                dialog.dismiss();
            }
        });

        per.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(opbutton, "per");
                editor.commit();
                setOperation("per", b);
                editText.append("%");
                dialog.dismiss();
            }
        });

        fact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(opbutton, "fact");
                editor.commit();
                setOperation("fact", b);
                editText.append("!");
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * An empty field shows the cursor and its original underline background. Once it holds text,
     * both are hidden and the background becomes transparent.
     */
    public void formatEditText (){  //Format Calculator Screen after button press
        EditText edit = findViewById(R.id.result);
        if(edit.getText().toString().equals("")) {
            edit.setCursorVisible(true);
            edit.setBackground(originalDrawable);
        } else {
            edit.setCursorVisible(false);
            edit.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    // When user clicks a button, calls this method to update Calculator Screen with button text
    public void onDigitClicked(View v) {
        // Figure out which digit was clicked
        Button b = (Button) v;
        // The pressed button's label is appended exactly as shown, so every label that reaches
        // here must be something calc can parse.
        String buttonText = b.getText().toString();

        // Append this digit to the screen
        EditText et = findViewById(R.id.result);
        // Removes an error message left by calc, sqroot or cuberoot before adding new input, so
        // the message never becomes part of an expression.
        if(et.getText().toString().equals("Invalid Input")) et.setText("");
        et.setHorizontallyScrolling(true);
        et.append(buttonText);
        // Keeps the cursor after the newest character, since the touch listener lets the user move
        // it elsewhere.
        et.setSelection(et.getText().toString().length());

        Button buttonE = findViewById(R.id.back_space);

        formatEditText();

        // Any new input turns back_space back into single-character delete, replacing the
        // clear-all handler that makeDEL installs after a result.
        buttonE.setText("DEL");
        buttonE.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear(v);
                formatEditText();
            }
        });  //Button for backspace function
    }

    /**
     * Removes only the last character; for example "12+3" becomes "12+".
     */
    public void clear(View v) {             //Back space - clear previous value typed
        EditText et = findViewById(R.id.result);
        String t = et.getText().toString();
        if(t.equals("")) return;
        // The empty-field check above is needed because substring(0, -1) would throw.
        t = t.substring(0, t.length() - 1);
        et.setText(t);
        et.setSelection(t.length());
    }

    /**
     * Produces the text for a result: up to ten decimals with trailing zeros removed, and then
     * either scientific notation for very small or very large magnitudes, or comma grouping of the
     * integer part.
     */
    public String format(double sum){   //Format result for exponents, signs, decimals...
        // Locale.US guarantees a '.' as decimal separator, which the trimming and grouping below
        // depend on. Ten places caps the fraction, so 1/3 becomes 0.3333333333.
        String ansStr = String.format(Locale.US, "%.10f",sum);              //Max 10 digits after decimal
        if(ansStr.indexOf(".") >= 0) {
            // Trailing zeros go first, then a bare trailing point: 2.5000000000 becomes 2.5, and
            // 4.0000000000 becomes "4." and then 4.
            ansStr = ansStr.replaceAll("0*$","");                       //Trimming extra 0s
            ansStr = ansStr.replaceAll("\\.$","");
        }
        // Zero is kept out of this branch and shown as "0". Results here contain 'E' and may
        // contain "E-", which the first-number scan in calc treats as part of the number.
        if(sum != 0 && (Math.abs(sum) < 0.0001 || Math.abs(sum) > 1e11)){
            // The pattern keeps up to four significant digits: 0.00001234 shows as 1.234E-5 and
            // 1.5e12 as 1.5E12. These results get no comma grouping.
            NumberFormat formatter = new DecimalFormat("0.###E0");      //Use scientific notation if number is too big or too small
            ansStr = formatter.format(sum);
        } else {
            // decplaces counts the point plus the digits after it, and is 0 for whole numbers.
            // nGroups is the number of commas the integer part needs, not counting a leading
            // minus: -1000 gives (5-0-1-1)/3 = 1.
            int decplaces = ansStr.indexOf(".") > -1 ? ansStr.length() - ansStr.indexOf(".") : 0;

            int nGroups = (ansStr.length() - decplaces - 1 - (ansStr.indexOf("-") > -1 ? 1 : 0)) / 3;

            // Example for 1234567.5: length 9 and decplaces 2 give nGroups (9-2-1)/3 = 2. The
            // first comma goes at 9-0-3-2 = 4, giving 1234,567.5; the second goes at 10-4-3-2 = 1,
            // giving 1,234,567.5.
            for(int i = 0; i < nGroups; i++)
            {
                // Each inserted comma lengthens the string by one, so the stride from the end is 4
                // per group instead of 3.
                int comma = ansStr.length() - i * 4 - 3 - decplaces;
                ansStr = ansStr.substring(0, comma) + "," + ansStr.substring(comma, ansStr.length());
            }   //Format number into comma separated groups of three for easy reading

        }
        return ansStr;
    }


    /**
     * Replaces the whole field with its square root. Text that does not parse, including an
     * unevaluated expression such as 5+3, shows Invalid Input. A negative value yields NaN, which
     * format passes through unchanged.
     */
    public void sqroot(View v) {            //Specific operation - square root - like others
        EditText et = findViewById(R.id.result);
        try {
            // Commas added by format are removed first, so a displayed result such as 1,024 can be
            // used again as input.
            double a = Double.parseDouble(et.getText().toString().replaceAll(",", ""));
            a = Math.sqrt(a);
            et.setText(format(a));
        } catch (Exception ex) {
            et.setText("Invalid Input");
        }
        makeDEL();
    }

    public void cuberoot(View v) {          //Specific operation - cube root - like others
        EditText et = findViewById(R.id.result);
        try {
            double a = Double.parseDouble(et.getText().toString().replaceAll(",", ""));
            // cbrt is defined for negative inputs, so -27 gives -3 instead of an error.
            a = Math.cbrt(a);
            et.setText(format(a));
        } catch (Exception ex) {
            et.setText("Invalid Input");
        }
        makeDEL();
    }


    /**
     * '-' counts as an operator here, so calc has to treat a minus that follows 'E' in scientific
     * notation as part of a number. % and ! are not in this set; calc checks them separately as
     * postfix symbols.
     */
    public boolean isOperator(char c) {             //isOperator returns true if its argument is a valid operator, or false otherwise.
        return c == '+' || c == '-' || c == '÷' || c == '×' || c == '^';
    }


    /**
     * Multiplies 1 through n in a double; 5 gives 120, and 0 gives 1 because the loop never runs.
     * calc passes only non-negative whole numbers. Above 170 the product exceeds the double range
     * and becomes Infinity.
     */
    public double fact(double n){       //Factorial
        double pro = 1;
        for(int i = 1; i <= n; i++) {
            pro = pro * i;
        }
        return pro;
    }

    /**
     * Evaluates the field strictly left to right with no operator precedence, so 2+3×4 gives 20,
     * not 14. Text containing none of + - × ÷ ^ % ! counts as a plain number and is left
     * untouched.
     */
    public void calc(View v) {      //Main Calculate operation
        EditText et = findViewById(R.id.result);
        String s = et.getText().toString();

        // A secret code is matched against the raw text before commas are removed, and on a match
        // nothing is evaluated.
        for(int i = 0; i < codes.length; i++) {
            if(s.equals(codes[i])){
                secretFeatures(s);
                return;
            }
        }

        // Removes the grouping commas that format inserts, so a previous result can be chained
        // into a new expression.
        s = s.replaceAll(",", "");            //s is expression which needs to be calculated
        boolean op_present = false;
        //This is a very large IF else tree - Basically we start calculating results from the left and also validate components of the expression
        //from left to right.  Invalid operations break the loop and add a "legal == false" that notifies us that the operation
        //is illegal and should not be calculated.
        boolean legal = true;
        for(int i = 0; i < s.length(); i++) if(isOperator(s.charAt(i)) || s.charAt(i) == '%' || s.charAt(i) == '!') op_present = true;
        if (op_present) {
            double sum = 0;                                          //Stores current sum (result for first operation)
            // The counter resets only at + - × ÷ ^, so 1.5+2.5 passes while 1.2.3 is rejected as
            // two points in one number.
            int decimal_present = 0;
            for (int i = 0; i < s.length(); i++) {                   //Validating
                if (s.charAt(i) == '.') decimal_present++;
                if (decimal_present > 1) {                            //Allow max 1 decimal point per number
                    legal = false;
                    break;
                }
                if (isOperator(s.charAt(i))) decimal_present = 0;
            }
            if(s.endsWith("^.")) legal = false;
            if (legal) {
                // An expression may begin with + or - as a sign, but not with ×, ÷ or ^. It may
                // end with a digit, % or !, but not with an operator.
                if (s.charAt(0) == '×' || s.charAt(0) == '÷' || s.charAt(0) == '^' || isOperator(s.charAt(s.length() - 1))) {
                    legal = false;          //The beginning of any expression should not be ×, ÷ or ^
                }                           //End of any expression should not be an operator except %
            }
            if (legal) {
                // Rejects pairs such as +× or !!. A sign directly after an operator, as in 5×-2,
                // is rejected too.
                for (int i = 0; i < s.length() - 1; i++) {            //Two operators shouldnt be placed consecutively
                    if (isOperator(s.charAt(i)) && isOperator(s.charAt(i + 1))) {
                        legal = false;
                        break;
                    }
                    if(s.charAt(i) == '!' && s.charAt(i + 1) == '!') {
                        legal = false;
                        break;
                    }
                }
            }
            if(legal) {
                try {
                    String rem = "";                        //rem is the remaining part of the expression that needs to be calculated
                    // The scan starts after the sign and stops at the first operator that is not a
                    // '-' right after 'E'. For -5+3 it parses -5 and leaves rem as "+3". If no
                    // such operator exists, as in -5 or -5%, the method returns and the field
                    // stays unchanged.
                    if (s.charAt(0) == '-' || s.charAt(0) == '+') {     //First number is negative or number is written starting with + symbol
                        int i;
                        for (i = 1; i < s.length(); i++) {
                            if ((s.charAt(i) != '-' || s.charAt(i - 1) != 'E') && isOperator(s.charAt(i))) { //end of negative/+ve number
                                sum = Double.parseDouble(s.substring(0, i));
                                rem = s.substring(i);
                                break;
                            }
                            if (i == s.length() - 1) {
                                return;     //Expression is only one number - do nothing
                            }
                        }
                    } else {    //First number is positive
                        int i;
                        // i starts at 0, but s.charAt(i - 1) is never evaluated at index 0,
                        // because in this branch the first character is not '-' and the left side
                        // of || is already true.
                        for (i = 0; i < s.length(); i++) {
                            //A negative symbol right after an Exponent belongs to the number
                            if ((s.charAt(i) != '-' || s.charAt(i - 1) != 'E') && isOperator(s.charAt(i))) {
                                sum = Double.parseDouble(s.substring(0, i));    //Simply parse number to run basic arithmetic
                                rem = s.substring(i);
                                break;
                            }
                            // A % or ! directly after the first number applies to that number
                            // alone: 50% becomes 0.5, 4! becomes 24, and rem continues after the
                            // symbol.
                            if(s.charAt(i) == '%') {
                                sum = Double.parseDouble(s.substring(0, i));
                                sum = sum / 100;        //Current sum is a percentage
                                rem = s.substring(i + 1);
                                break;
                            } else if (s.charAt(i) == '!') {
                                sum = Double.parseDouble(s.substring(0, i));
                                // The cast to int truncates, so a fractional value such as 2.5
                                // differs from its cast and is rejected, as is any negative value.
                                if(sum != (int) sum || sum < 0) {           //Should be a non negative integer for factorial
                                    et.setText("Invalid Input");
                                    makeDEL();
                                    return;
                                } else {
                                    sum = fact(sum);
                                    rem = s.substring(i + 1);
                                    break;
                                }
                            }

                        }
                    }

                    // rem always starts with the pending operator d. j moves forward until the
                    // second number ends at the next operator, a % or !, or the last character.
                    // For 2+3×4: rem is "+3×4"; at j=2 (×) secondnum is 3 and sum becomes 5; rem
                    // becomes "×4", and at its last index secondnum is 4, giving 20.
                    for (int j = 1; j < rem.length(); j++) {    //Begin operations - this loop runs until expression is empty (rem will turn empty)
                        char d = rem.charAt(0);
                        if (!isOperator(rem.charAt(j)) && !(j == rem.length() - 1) && !(rem.charAt(j) == '%') && !(rem.charAt(j) == '!')) {
                            continue;                   //Current number is not over yet
                        }
                        double secondnum = 0;
                        if(rem.charAt(j) == '%') {
                            // After + or - the percentage is taken of the running sum, so 200+10%
                            // adds 20 and gives 220. After ×, ÷ or ^ it is a plain fraction, so
                            // 50×10% gives 5.
                            secondnum = Double.parseDouble(rem.substring(1, j));    //Percentage Operation
                            if(d != '+' && d != '-') {
                                secondnum = secondnum / 100;
                            } else {
                                secondnum = sum * (secondnum / 100);    //In terms of Scientific Calcs X + 3% means X + 0.03X
                            }
                        } else if(rem.charAt(j) == '!') {
                            secondnum = Double.parseDouble(rem.substring(1, j));    //Factorial Operation
                            if(secondnum != (int) secondnum || secondnum < 0) {
                                et.setText("Invalid Input");
                                makeDEL();
                                return;
                            } else {
                                secondnum = fact(secondnum);
                            }
                        } else {
                            // At the last index the second number includes that final digit, so
                            // the substring runs to the end of rem.
                            if (j == rem.length() - 1) {
                                secondnum = Double.parseDouble(rem.substring(1));    //Second number runs to the end of the expression
                            } else if (isOperator(rem.charAt(j))) {
                                secondnum = Double.parseDouble(rem.substring(1, j));    //Second number ends before the next operator
                            }
                        }
                        switch (d) {    //Converts operator into actual function
                            case '+':
                                sum = sum + secondnum;
                                break;
                            case '-':
                                sum = sum - secondnum;
                                break;
                            case '×':
                                sum = sum * secondnum;
                                break;
                            case '÷':
                                sum = sum / secondnum;
                                break;
                            case '^':
                                sum = Math.pow(sum, secondnum);
                                break;
                            default:
                                break;
                        }
                        // Once the final number has been applied nothing is left, so the loop ends
                        // here instead of slicing rem.
                        if (j == rem.length() - 1) {    //For 10% type endings we need to break
                            break;
                        }
                        // Setting j to 0 makes the loop's j++ resume at index 1, the first
                        // character after the new leading operator. A postfix symbol is consumed
                        // together with its number, so that slice starts one position later.
                        if (rem.charAt(j) == '%' || rem.charAt(j) == '!') {
                            rem = rem.substring(j + 1);    //Remove first number and first operator from rest of remaining expression
                            j = 0;
                        } else {
                            rem = rem.substring(j);
                            j = 0;
                        }
                    }

                    // Division by zero throws nothing for doubles; it produces Infinity, or NaN
                    // for 0÷0, and format renders that value.
                    et.setText(format(sum));
                    ans = sum;              //edittext now has final answer

                } catch (Exception ex) {
                    // Parse failures land here, for example a lone decimal point in 5+. which
                    // reaches Double.parseDouble as ".".
                    et.setText("Invalid Input");    //In case illegal operation was done in previous steps
                }
            } else {
                et.setText("Invalid Input");
            }
            // Every evaluated expression, valid or not, leaves back_space set to clear-all.
            makeDEL();
            return;
        }
    }

    /**
     * Shows a marker text, then, when the text equals one of the three codes, stores the matching
     * country theme under "color" and restarts. This is the same path the theme dialogs use.
     */
    public void secretFeatures(String s){           //Secret Easter Egg
        EditText et = findViewById(R.id.result);
        et.setText("Secret Mode!");
        makeDEL();

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.country_selection);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        final ImageView india_button = dialog.findViewById(R.id.india_button);
        final ImageView usa_button = dialog.findViewById(R.id.usa_button);
        final ImageView brazil_button = dialog.findViewById(R.id.brazil_button);
        final ImageView canada_button = dialog.findViewById(R.id.canada_button);
        final ImageView argentina_button = dialog.findViewById(R.id.argentina_button);

        // Each code is fetched again from resources instead of read from the codes array; both
        // hold the same strings.
        if(s.equals(getResources().getString(R.string.code_brazil))) {
            SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
            final Editor editor = prefs.edit();

            editor.putString("color", "brazil");
            editor.commit();
            restartActivity();
        }
        dialog.show();

        if(s.equals(getResources().getString(R.string.code_argentina))) {
            SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
            final Editor editor = prefs.edit();

            editor.putString("color", "argentina");
            editor.commit();
            restartActivity();
        }

        if(s.equals(getResources().getString(R.string.code_canada))) {
            SharedPreferences prefs = getSharedPreferences("UserSetting", MODE_PRIVATE);
            final Editor editor = prefs.edit();

            editor.putString("color", "canada");
            editor.commit();
            restartActivity();
        }
    }

    /**
     * After a result or an error, back_space clears the whole field instead of one character.
     * onDigitClicked rebinds it to single delete on the next input.
     */
    public void makeDEL(){      //Make CLEAR button - undo all previous text in screen
        final EditText et = findViewById(R.id.result);
        final Button buttonE = findViewById(R.id.back_space);
        buttonE.setText("CLR");
        buttonE.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setText("");
                formatEditText();
                buttonE.setText("DEL");
            }
        });
    }

    /**
     * Uses the black dialog style when batt_sav is set and the coloured style otherwise.
     */
    private void showTips() {
        AlertDialog.Builder builder;
        if(batt_sav) {
            builder = new AlertDialog.Builder(this, R.style.MyDialogThemeBlack);
        } else {
            builder = new AlertDialog.Builder(this, R.style.MyDialogThemeColor);
        }
        builder.setTitle("Tips");
        // The dialog cannot be cancelled, so it closes only through OK. The OK handler is empty
        // because an AlertDialog button dismisses the dialog on its own.
        builder.setMessage(R.string.tips).setCancelable(
                false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        //do nothing
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reuses the launching intent and finishes this instance, so a fresh instance runs onCreate,
     * the only place in this class where the stored theme and colours are applied.
     */
    private void restartActivity(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
