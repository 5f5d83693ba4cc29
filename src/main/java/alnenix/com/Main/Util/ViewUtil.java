package alnenix.com.Main.Util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.view.MyLoadingView;
import app.macro.DeviceFragment;
import app.macro.SceneListFragment;
import core.app.main.fragment.ResourceIds;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Static helpers the screens share. The layouts are drawn for a screen 360 dp wide; applyStyle
 * scales a view to the real screen (a text's size, any other view's fixed width and height), and
 * the other style names the screens use hand on to it. Also: drawables by name and the target
 * keys ("interface.device.channel") the gateway names channels by, the local commands the screens
 * send each other, and the weather the gateway last reported.
 */
public class ViewUtil {

    private static final float DESIGN_WIDTH_DP = 360f;

    private static String weatherName = "";
    private static Context appContext;

    /** The screen's shorter side in dp over the design width, so turning the phone keeps it. */
    public static float getScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / DESIGN_WIDTH_DP;
    }

    /**
     * Scales view once by getScale: a TextView's text size, or the fixed (positive) width and
     * height of any other view's layout params; match/wrap sizes stay.
     */
    public static void applyStyle(Context context, View view) {
        float scale = getScale(context);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (params.width > 0) {
            params.width = Math.round(params.width * scale);
        }
        if (params.height > 0) {
            params.height = Math.round(params.height * scale);
        }
        view.setLayoutParams(params);
    }

    public static void applyFont(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyIconScale(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void applyColorFilterStyle(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void adjustIcon(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void adjustSmallIcon(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void adjustDurationIcon(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void adjustText(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void setupLoadingView(Context context, MyLoadingView view) {
        applyStyle(context, view);
    }

    /** Scales the layout's padding as applyStyle scales sizes. */
    public static void applyPadding(Context context, View layout) {
        float scale = getScale(context);
        layout.setPadding(Math.round(layout.getPaddingLeft() * scale), Math.round(layout.getPaddingTop() * scale),
                Math.round(layout.getPaddingRight() * scale), Math.round(layout.getPaddingBottom() * scale));
    }

    public static void applyBold(Context context, TextView view) {
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    /**
     * The drawable called name, else the one called fallback (some callers pass a group name such
     * as "scene", which names none), else 0.
     */
    public static int getDrawableId(Context context, String name, String fallback) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0 && fallback != null && !fallback.isEmpty()) {
            id = context.getResources().getIdentifier(fallback, "drawable", context.getPackageName());
        }
        return id;
    }

    /** "a.dev.ch": a is the interface uid below gateway version 2, its home id from 2. */
    public static String buildKey(String ifaceOrHome, int dev, int ch) {
        return ifaceOrHome + "." + dev + "." + ch;
    }

    public static String buildKey(int ifaceUid, int dev, int ch) {
        return buildKey(String.valueOf(ifaceUid), dev, ch);
    }

    /** Sends command cmd (the int extra "cmd", as MainFragment reads it) on the local action. */
    public static void sendUpdate(Context context, int cmd, String action) {
        sendInt(context, action, "cmd", cmd);
    }

    /** Sends update code update (the int extra "update", as the list pages read it) on the local action. */
    public static void sendRefresh(Context context, int update, String action) {
        sendInt(context, action, "update", update);
    }

    private static void sendInt(Context context, String action, String key, int value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        // A screen's timer may send after the screen closed (no context): the last one serves.
        appContext = context != null ? context.getApplicationContext() : appContext;
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /** After each event batch: the device page redraws its rooms (update 1). */
    public static void refreshViews(Context context) {
        sendRefresh(context, 1, "DeviceFragment");
    }

    /** The first event batch is in: the main screen hides its progress bar (cmd 69, "show" false). */
    public static void finishLoading(Context context) {
        Intent intent = new Intent("MainFragment");
        intent.putExtra("cmd", 69);
        intent.putExtra("show", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The voice control's answer to an event: an acknowledging tone, a negative one for 7
     * (excluded), on the player initVoicePrompts made. Global_Value.isPlayingSound is set while it
     * plays (PROMPT_MS), so the recognizer does not listen to it.
     */
    public static void playVoice(Context context, int prompt) {
        initVoicePrompts(context);
        Global_Value.isPlayingSound = true;
        prompts.startTone(prompt == 7 ? ToneGenerator.TONE_PROP_NACK : ToneGenerator.TONE_PROP_ACK, PROMPT_MS);
        promptHandler.removeCallbacks(promptDone);
        promptHandler.postDelayed(promptDone, PROMPT_MS);
    }

    /** The voice prompts' tone player, made once (initVoicePrompts). */
    private static ToneGenerator prompts;
    /** How long a prompt's tone plays, in ms. */
    private static final int PROMPT_MS = 500;
    private static final Handler promptHandler = new Handler(Looper.getMainLooper());
    private static final Runnable promptDone = new Runnable() {
        public void run() {
            Global_Value.isPlayingSound = false;
        }
    };

    /** The weather the gateway last reported for its place, "" before any. */
    public static String getWeatherName() {
        return weatherName;
    }

    public static void setWeatherName(String name) {
        weatherName = name;
    }

    public static void applyBackground(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyTextStyle(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyIconStyle(Context context, View view) {
        applyStyle(context, view);
    }

    /** The drawable called name, else fallback, as getDrawableId. */
    public static int getResourceId(Context context, String name, String fallback) {
        return getDrawableId(context, name, fallback);
    }

    /** A list row's height in px (the detail screens size their rows by it). */
    public static int itemHeight = 120;
    /** The gap between grid cells in px. */
    public static int gridSpacing = 8;

    public static void applyViewStyle(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyPanelStyle(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyImageStyle(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void applyBackgroundStyle(Context context, View view) {
        applyStyle(context, view);
    }

    /**
     * Sets the view's layout height to height px; a view already that high is left alone, so
     * binding a list item again (the device grid does on every measure) asks for no new layout.
     */
    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height == height) {
            return;
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /** The drawable resId as a bitmap; null for 0 or a drawable that is no picture. */
    public static Bitmap loadBitmap(Context context, int resId) {
        return resId == 0 ? null : BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /** A local broadcast on action with value under "update", as the screens' receivers read it. */
    public static void broadcastResult(Context context, int value, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("update", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Hides the soft keyboard of the window token belongs to. */
    public static void hideKeyboard(Context context, IBinder token) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(token, 0);
    }

    /** A tile's fixed height (px), the padding between panels, a row's background. */
    public static int cardHeight = dp(96);
    public static int spacing = dp(4);
    public static int itemBackground = R.drawable.bg_item_w;

    private static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The screen's pixels per dp (the size of one design unit before scaling). */
    public static float screenScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getUnitSize(Context context) {
        return screenScale(context);
    }

    /**
     * The layouts' design pixels per sp: sizes given in design pixels are divided by it. The
     * design has 2 per dp on a screen DESIGN_WIDTH_DP wide (getScale 1), so a wider screen gets
     * larger text.
     */
    public static float getScaleFactor(Context context) {
        return 2f / getScale(context);
    }

    public static float getScreenRate(Context context) {
        return getScale(context);
    }

    public static int scaledSize(Context context, int size) {
        return Math.round(size * getScale(context));
    }

    public static float scaleTextSize(Context context, int size) {
        return scaledSize(context, size);
    }

    public static int scaleSize(Context context, int size) {
        return Math.round(scaledSize(context, size));
    }

    public static void styleText(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void sizeText(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void applyTextSize(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void sizeView(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleView(Context context, View view) {
        applyStyle(context, view);
    }

    public static void styleClickable(Context context, View view) {
        applyStyle(context, view);
    }

    public static void resizeImage(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void applyIconTint(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void applyIconSize(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void stylePanel(Context context, LinearLayout layout) {
        applyStyle(context, layout);
    }

    public static void styleRow(Context context, LinearLayout layout) {
        applyStyle(context, layout);
    }

    public static void initLayout(Context context, LinearLayout layout) {
        applyStyle(context, layout);
    }

    public static void applyDateStyle(Context context, LinearLayout layout) {
        applyStyle(context, layout);
    }

    public static void setHeight(View view, int height) {
        setViewHeight(view, height);
    }

    public static void setCardHeight(LinearLayout layout, int height) {
        setViewHeight(layout, height);
    }

    /** Pads the layout by padding px on every side. */
    public static void setSpacing(LinearLayout layout, int padding) {
        layout.setPadding(padding, padding, padding, padding);
    }

    public static void setItemBackground(LinearLayout layout, int drawable) {
        layout.setBackgroundResource(drawable);
    }

    public static int getIconResource(Context context, String name, String fallback) {
        return getDrawableId(context, name, fallback);
    }

    public static Bitmap decodeBitmap(Context context, int drawable) {
        return loadBitmap(context, drawable);
    }

    /** Sends update code update on the local action, as sendRefresh. */
    public static void sendCommand(Context context, int update, String action) {
        sendRefresh(context, update, action);
    }

    public static void sendMessage(Context context, int update, String action) {
        sendRefresh(context, update, action);
    }

    /* The settings page's helpers. */

    public static void applyTextScale(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void applyItemScale(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applySectionScale(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyViewScale(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyEditPadding(Context context, View view) {
        applyPadding(context, view);
    }

    /** The user's font size setting, which sp text sizes are multiplied by. */
    public static float getTextScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    public static Bitmap decodeScaledBitmap(Context context, int resId) {
        return loadBitmap(context, resId);
    }

    public static void setLayoutHeight(View view, int height) {
        setViewHeight(view, height);
    }

    /** The still picture of the current weather: the drawable "<weather>_stop". */
    public static String getWeatherBackgroundName() {
        return getWeatherName() + "_stop";
    }

    /**
     * An animated background leaves layout bare, so the moving picture behind it shows; a still
     * one gets the weather's still picture.
     */
    public static void setAnimatedBackground(LinearLayout layout, boolean animated) {
        if (animated) {
            layout.setBackground(null);
        } else {
            layout.setBackgroundResource(getResourceId(layout.getContext(), getWeatherBackgroundName(), "background"));
        }
    }

    /** Keeps the account the gateway is bound to in the cloud ("" once unbound). */
    public static void saveCloudAccount(Context context, String account) {
        AppPreferences.setStringPref(context, "cloud_account", account);
    }

    /** sendRefresh half a second from now, on the main thread. */
    public static void broadcastDelayed(final Context context, final int update, final String action) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                sendRefresh(context, update, action);
            }
        }, 500L);
    }

    // Devices page and sensor detail screens.

    /** A device tile's and a detail row's height: itemHeight. */
    public static int itemSize = itemHeight;
    public static int rowHeight = itemHeight;
    /** The gap between the room strip's columns: gridSpacing. */
    public static int horizontalSpacing = gridSpacing;

    public static void applyTitleBarStyle(Context context, FrameLayout layout) {
        applyStyle(context, layout);
    }

    public static void scaleTextSize(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void resizeView(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleLayout(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleIcon(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void scaleLandIcon(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void scaleGrid(Context context, GridView view) {
        applyStyle(context, view);
    }

    /** The factor applyStyle scales text by; callers divide sp sizes by it before applyStyle. */
    public static float textScale(Context context) {
        return getScale(context);
    }

    /** The screen's density (px per dp). */
    public static float getDensity(Context context) {
        return screenScale(context);
    }

    public static float scaleFactor(Context context) {
        return screenScale(context);
    }

    public static int toScaledPx(Context context, int size) {
        return scaledSize(context, size);
    }

    public static void applyItemSize(View view, int height) {
        setViewHeight(view, height);
    }

    public static void setFrameHeight(FrameLayout layout, int height) {
        setViewHeight(layout, height);
    }

    public static int getIconResId(Context context, String name, String fallback) {
        return getDrawableId(context, name, fallback);
    }

    public static String targetKey(int ifaceUid, int dev, int ch) {
        return buildKey(ifaceUid, dev, ch);
    }

    public static String targetKeyForHome(String homeId, int dev, int ch) {
        return buildKey(homeId, dev, ch);
    }

    // Cameras.

    /** The padding unit of the ONVIF screen's rows (setSpacing): spacing. */
    public static int baseUnit = spacing;

    public static void applyImageSize(Context context, ImageView view) {
        applyStyle(context, view);
    }

    public static void styleView(Context context, View view) {
        applyStyle(context, view);
    }

    /** size dp in pixels, scaled to the screen as applyStyle scales. */
    public static int scaleDp(Context context, int size) {
        return scaledSize(context, Math.round(dpToPx(size, context)));
    }

    public static float dpToPx(float dp, Context context) {
        return dp * screenScale(context);
    }

    // The start: login screen, main activity and main screen.

    public static int scaleValue(Context context, int size) {
        return scaledSize(context, size);
    }

    public static void scaleImage(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleText(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void styleIcon(Context context, ImageView view) {
        applyStyle(context, view);
    }

    /**
     * Puts the background the user chose behind view: the photo from the image chooser
     * (preference "IMG_URI", MainActivity's cmd 65) when withPhoto and the file is there, else the
     * picture AppPreferences.getBackgroundName names.
     */
    public static void applyBackground(Context context, View view, boolean withPhoto) {
        String photo = AppPreferences.getStoredText(context, "IMG_URI");
        if (withPhoto && photo != null && new File(photo).exists()) {
            view.setBackground(new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(photo)));
        } else {
            view.setBackgroundResource(getResourceId(context, AppPreferences.getBackgroundName(context), "background"));
        }
    }

    /** MainActivity's and MainFragment's commands: cmd under "cmd", as sendUpdate. */
    public static void sendBroadcastCommand(Context context, int cmd, String action) {
        sendUpdate(context, cmd, action);
    }

    /** The list pages' updates: update under "update", as sendRefresh. */
    public static void sendTargetedCommand(Context context, int update, String action) {
        sendRefresh(context, update, action);
    }

    public static void logDebug(Context context, String message) {
        Log.d("debug", message);
    }

    /** The device, scene and macro pages redraw from Global_Value (update 100, 1, 100). */
    public static void refreshAll(Context context) {
        sendRefresh(context, 100, DeviceFragment.updateAction);
        sendRefresh(context, 1, SceneListFragment.actionName);
        sendRefresh(context, 100, ResourceIds.actionName);
    }

    /** Makes the player of the voice prompts' tones (playVoicePrompt, playVoice), once. */
    public static void initVoicePrompts(Context context) {
        if (prompts == null) {
            prompts = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * The voice control's prompt: 1 (wake word heard), 2 (scene run) and 8 (pairing or removal
     * asked) acknowledge, 3 (nothing matched) is the negative tone, as playVoice's 7.
     */
    public static void playVoicePrompt(Context context, int prompt) {
        playVoice(context, prompt == 3 ? 7 : prompt);
    }

    /** The text of fileName in the app's own files folder, "" when it can't be read. */
    public static String readTextFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // Meter, door lock and thermostat detail screens: their names for the row height
    // and for the helpers above.

    public static int unitHeight = itemHeight;
    public static int unitSize = itemHeight;

    public static void adjustViewSize(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleItemView(Context context, View view) {
        applyStyle(context, view);
    }

    public static void fitDetailLayout(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyLabelStyle(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleText(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scale(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleBackground(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleButton(Context context, Button button) {
        applyStyle(context, button);
    }

    public static void scaleButtonText(Context context, Button button) {
        applyStyle(context, button);
    }

    public static void styleButton(Context context, Button button) {
        applyStyle(context, button);
    }

    /** Gives a dialog's button spacing px of margin on every side. */
    public static void setButtonMargin(Context context, Button button) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        params.setMargins(spacing, spacing, spacing, spacing);
        button.setLayoutParams(params);
    }

    public static void setSize(View view, int height) {
        setViewHeight(view, height);
    }

    public static void setViewSize(View view, int height) {
        setViewHeight(view, height);
    }

    public static int dpToPx(Context context, int size) {
        return scaledSize(context, size);
    }

    public static float getFontScale(Context context) {
        return textScale(context);
    }

    public static float scaledTextSize(Context context, int size) {
        return scaleTextSize(context, size);
    }

    // Dimmer, colour dimmer, curtain, siren, PAN24 and IR remote detail screens.

    /** A detail screen's row height in px (its panels are whole or half rows): itemHeight. */
    public static int unit = itemHeight;
    public static int baseMargin = itemHeight;

    /** These set a panel's height in px, as setViewHeight does. */
    public static void setViewWidth(View view, int height) {
        setViewHeight(view, height);
    }

    public static void applyMargin(View view, int height) {
        setViewHeight(view, height);
    }

    /** These scale a view to the screen, as applyStyle does. */
    public static void adjustTextSize(Context context, TextView view) {
        applyStyle(context, view);
    }

    public static void adjustLayout(Context context, View view) {
        applyStyle(context, view);
    }

    public static void resizeDetailLayout(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleMargin(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleSpacing(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyButtonStyle(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyLayoutStyle(Context context, View view) {
        applyStyle(context, view);
    }

    public static void applyTint(Context context, View view) {
        applyStyle(context, view);
    }

    public static void scaleSize(Context context, View view) {
        applyStyle(context, view);
    }
}
