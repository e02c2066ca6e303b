/*
 * Wraps the default SharedPreferences with one getter per key, each carrying its own default, and
 * setters that write through apply(). Numbers kept as Strings go through getIntString, which falls
 * back to the default when a value is missing or does not parse. Many size and position values are
 * indexes into SizeUtils lists, not the sizes themselves. SettingsStore objects are cheap to
 * create, and every one reads the same preferences.
 */
package com.jalrito.utilscommon.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.jalrito.screenrecorder.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The one store behind every settings screen, the recording service and the ad helpers. Values live
 * in the default SharedPreferences under the preference screens' keys; list and edit-text
 * preferences store Strings, switches booleans, and the values set from code ints.
 */
public class SettingsStore {
    /**
     * Used for defaults that come from resources: the app name in getVideoFolder and getText.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Example: "abc" with default "30" gives 30. RuntimeException also covers the
     * ClassCastException that getString throws when the key holds a non-String. The default itself
     * must parse.
     */
    private int getIntString(String key, String def) {
        try {
            return Integer.parseInt(prefs.getString(key, def));
        } catch (RuntimeException e) {
            return Integer.parseInt(def);
        }
    }

    /**
     * apply() returns at once; the new value is visible to the next read straight away.
     */
    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // recording

    /** 0 records through the encoders (advanced), 1 through MediaRecorder (standard). */
    public int getRecordingMode() { return getIntString("recording_mode", "0"); }

    /**
     * The default folder is the app name with its spaces removed, under external storage: "My App"
     * becomes a folder named MyApp.
     */
    public String getVideoFolder() {
        return prefs.getString("video_folder", new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_name).replace(" ", "")).getAbsolutePath());
    }

    public void setVideoFolder(String folder) { putString("video_folder", folder); }

    /** "WxH", or "" while none is chosen. */
    public String getVideoResolution() { return prefs.getString("video_resolution", ""); }

    public void setVideoResolution(String resolution) { putString("video_resolution", resolution); }

    /** 0 automatic, 1 portrait, 2 landscape. */
    public int getVideoOrientation() { return getIntString("video_orientation", "0"); }

    public int getFrameRate() { return getIntString("frame_rate", "30"); }

    /**
     * Stored as a String so that getIntString can read it back. An int under this key would make
     * getIntString fall back to 30.
     */
    public void setFrameRate(int frameRate) { putString("frame_rate", String.valueOf(frameRate)); }

    public int getBitRate() { return getIntString("bit_rate", "8000000"); }

    public void setBitRate(int bitRate) { putString("bit_rate", String.valueOf(bitRate)); }

    /** Speed-up factor; 1.0 is off. */
    public double getTimeLapse() {
        // A missing or unparsable value gives 1.0, that is, no speed-up.
        try {
            return Double.parseDouble(prefs.getString("time_lapse", "1.0"));
        } catch (RuntimeException e) {
            return 1.0;
        }
    }

    public boolean getCountdownCheck() { return prefs.getBoolean("countdown_check", false); }

    public int getCountdown() { return getIntString("countdown", "3"); }

    public boolean getTimeRecording() { return prefs.getBoolean("time_recording", false); }

    public boolean getRecordSoundCheck() { return prefs.getBoolean("record_sound_check", true); }

    /** A MediaRecorder.AudioSource; 1 is the microphone. */
    public int getMicrophone() { return getIntString("microphone", "1"); }

    /** Audio bit rate in kilobits. */
    public int getSoundQuality() { return getIntString("sound_quality", "128"); }

    public boolean getMinimalInterface() { return prefs.getBoolean("minimal_interface", false); }

    public boolean getControlOnBack() { return prefs.getBoolean("minimize_on_record", false); }

    // overlays

    public boolean getCameraCheck() { return prefs.getBoolean("camera_check", false); }

    public boolean getLogoCheck() { return prefs.getBoolean("logo_check", false); }

    public boolean getTextCheck() { return prefs.getBoolean("text_check", false); }

    public boolean getMagicButton() { return prefs.getBoolean("magic_button", false); }

    public boolean getRedBlinkingDot() { return prefs.getBoolean("red_blinking_dot", false); }

    /** Camera id for the camera overlay; null until one is chosen. */
    public String getCamera() { return prefs.getString("camera", null); }

    /** "WxH" width to height, or "" for a square preview. */
    public String getCameraRatio() { return prefs.getString("camera_ratio", ""); }

    /** Index into SizeUtils.cameraSizes(). */
    public int getCameraSize() { return prefs.getInt("camera_size", 2); }

    public void setCameraSize(int index) { putInt("camera_size", index); }

    /** Index into SizeUtils.transparencies(). */
    public int getCameraTransparency() { return prefs.getInt("camera_transparency", 0); }

    public void setCameraTransparency(int index) { putInt("camera_transparency", index); }

    /** Index into SizeUtils.logoSizes(). */
    public int getLogoSize() { return prefs.getInt("logo_size", 2); }

    public void setLogoSize(int index) { putInt("logo_size", index); }

    public String getLogoImagePath() {
        // The default is an android_asset URL pointing into the app's assets.
        return prefs.getString("logo_image_path", "file:///android_asset/logo.png");
    }

    public void setLogoImagePath(String path) { putString("logo_image_path", path); }

    public String getText() { return prefs.getString("text", context.getString(R.string.app_name)); }

    /** Index into SizeUtils.textSizes(). */
    public int getTextSize2() { return prefs.getInt("text_size2", 4); }

    public void setTextSize2(int index) { putInt("text_size2", index); }

    public int getTextColor() { return prefs.getInt("text_color", Color.WHITE); }

    public void setTextColor(int color) { putInt("text_color", color); }

    /**
     * Black at alpha 0x80, which is 128 of 255, about half transparent.
     */
    public int getBackgroundColor() { return prefs.getInt("background_color", 0x80000000); }

    public void setBackgroundColor(int color) { putInt("background_color", color); }

    /** Path of a font file, or "" for the default typeface. */
    public String getFont() { return prefs.getString("font", ""); }

    public void setFont(String path) { putString("font", path); }

    /**
     * Each overlay keeps two position pairs, the plain x/y and the l-suffixed xl/yl, all
     * defaulting to 0.
     */
    public int getTimerX() { return prefs.getInt("timer_x", 0); }
    public void setTimerX(int v) { putInt("timer_x", v); }
    public int getTimerY() { return prefs.getInt("timer_y", 0); }
    public void setTimerY(int v) { putInt("timer_y", v); }
    public int getTimerXl() { return prefs.getInt("timer_xl", 0); }
    public void setTimerXl(int v) { putInt("timer_xl", v); }
    public int getTimerYl() { return prefs.getInt("timer_yl", 0); }
    public void setTimerYl(int v) { putInt("timer_yl", v); }

    /**
     * The same two position pairs for the red dot.
     */
    public int getRedBlinkingX() { return prefs.getInt("red_blinking_x", 0); }
    public void setRedBlinkingX(int v) { putInt("red_blinking_x", v); }
    public int getRedBlinkingY() { return prefs.getInt("red_blinking_y", 0); }
    public void setRedBlinkingY(int v) { putInt("red_blinking_y", v); }
    public int getRedBlinkingXl() { return prefs.getInt("red_blinking_xl", 0); }
    public void setRedBlinkingXl(int v) { putInt("red_blinking_xl", v); }
    public int getRedBlinkingYl() { return prefs.getInt("red_blinking_yl", 0); }
    public void setRedBlinkingYl(int v) { putInt("red_blinking_yl", v); }

    /**
     * The same two position pairs for the logo.
     */
    public int getLogoX() { return prefs.getInt("logo_x", 0); }
    public void setLogoX(int v) { putInt("logo_x", v); }
    public int getLogoY() { return prefs.getInt("logo_y", 0); }
    public void setLogoY(int v) { putInt("logo_y", v); }
    public int getLogoXl() { return prefs.getInt("logo_xl", 0); }
    public void setLogoXl(int v) { putInt("logo_xl", v); }
    public int getLogoYl() { return prefs.getInt("logo_yl", 0); }
    public void setLogoYl(int v) { putInt("logo_yl", v); }

    /**
     * The same two position pairs for the text.
     */
    public int getTextX() { return prefs.getInt("text_x", 0); }
    public void setTextX(int v) { putInt("text_x", v); }
    public int getTextY() { return prefs.getInt("text_y", 0); }
    public void setTextY(int v) { putInt("text_y", v); }
    public int getTextXl() { return prefs.getInt("text_xl", 0); }
    public void setTextXl(int v) { putInt("text_xl", v); }
    public int getTextYl() { return prefs.getInt("text_yl", 0); }
    public void setTextYl(int v) { putInt("text_yl", v); }

    /**
     * The same two position pairs for the camera preview.
     */
    public int getCameraX() { return prefs.getInt("camera_x", 0); }
    public void setCameraX(int v) { putInt("camera_x", v); }
    public int getCameraY() { return prefs.getInt("camera_y", 0); }
    public void setCameraY(int v) { putInt("camera_y", v); }
    public int getCameraXl() { return prefs.getInt("camera_xl", 0); }
    public void setCameraXl(int v) { putInt("camera_xl", v); }
    public int getCameraYl() { return prefs.getInt("camera_yl", 0); }
    public void setCameraYl(int v) { putInt("camera_yl", v); }

    // control

    public boolean getControlByNotification() { return prefs.getBoolean("control_by_notification", true); }

    public boolean getStopOnShake() { return prefs.getBoolean("stop_on_shake", false); }

    public void setStopOnShake(boolean value) { putBoolean("stop_on_shake", value); }

    public boolean getStopOnSleep() { return prefs.getBoolean("stop_on_sleep", false); }

    public boolean getTimeLimitRecording() { return prefs.getBoolean("time_limit_recording", false); }

    /** Seconds; an edit-text preference, so stored as a String. */
    public int getTimeLimit() { return getIntString("time_limit", "60"); }

    public boolean getToggleDrawMode() { return prefs.getBoolean("toggle_draw_mode", false); }

    public void setToggleDrawMode(boolean value) { putBoolean("toggle_draw_mode", value); }

    public boolean getToggleMenuBar() { return prefs.getBoolean("toggle_menu_bar", false); }

    public void setToggleMenuBar(boolean value) { putBoolean("toggle_menu_bar", value); }

    public boolean getDefaultHiddenMenuBar() { return prefs.getBoolean("default_hidden_menu_bar", false); }

    public void setDefaultHiddenMenuBar(boolean value) { putBoolean("default_hidden_menu_bar", value); }

    public boolean getVibCheck() { return prefs.getBoolean("vib_check", true); }

    /** Screen corner of the pencil controls: 2 or 4. */
    public int getCornerPencilControl() { return prefs.getInt("corner_pencil_control", 2); }

    public void setCornerPencilControl(int corner) { putInt("corner_pencil_control", corner); }

    public int getPencilColor() { return prefs.getInt("pencil_color", Color.RED); }

    public void setPencilColor(int color) { putInt("pencil_color", color); }

    /** Index into the drawing size list. */
    public int getPencilSize() { return prefs.getInt("pencil_size", 2); }

    public void setPencilSize(int index) { putInt("pencil_size", index); }

    public int getEraserSize() { return prefs.getInt("eraser_size", 4); }

    public void setEraserSize(int index) { putInt("eraser_size", index); }

    // app

    /** Index into ThemeManager's 16 themes. */
    public int getCurrentTheme() { return prefs.getInt("current_theme", 0); }

    public void setCurrentTheme(int index) { putInt("current_theme", index); }

    /** A language code of ThemeManager.getLanguageCodes(); not the list preference's own index. */
    public String getLanguage() { return prefs.getString("language", "auto"); }

    public void setLanguage(String code) { putString("language", code); }

    public boolean getPremium() { return prefs.getBoolean("premium", false); }

    public boolean getShowDialogPremium() { return prefs.getBoolean("show_dialog_premium", true); }

    public void setShowDialogPremium(boolean value) { putBoolean("show_dialog_premium", value); }

    public int getCountOpenApp() { return prefs.getInt("count_open_app", 0); }

    /**
     * Reads and then writes the count; apply makes the new count readable at once.
     */
    public void increaseCountOpenApp() { putInt("count_open_app", getCountOpenApp() + 1); }

    public boolean getForceRemoveOpenApp() { return prefs.getBoolean("force_remove_open_app", true); }

    public boolean getRateReview() { return prefs.getBoolean("rate_review", true); }

    public void setRateReview(boolean value) { putBoolean("rate_review", value); }

    /** The tree URI granted for an external card, and the folder path it stands for. */
    public void saveTreeUri(String uri, String path) {
        // Both keys are written in one edit. getTreeDocumentUri needs both and returns null if
        // either is missing.
        prefs.edit().putString("tree_uri", uri).putString("tree_uri_path", path).apply();
    }

    public String getTreeUri() { return prefs.getString("tree_uri", null); }

    public String getTreeUriPath() { return prefs.getString("tree_uri_path", null); }

    // ads: unit ids per network ("banned" turns one off), order codes, unlocks

    public String getAdmobBanner() { return prefs.getString("admob_banner", "admob_banner"); }
    public String getAdmobInterstitial() { return prefs.getString("admob_interstitial", "admob_interstitial"); }
    public String getAdmobNative() { return prefs.getString("admob_native", "admob_native"); }
    public String getAdmobRewardedId() { return prefs.getString("admob_rewarded", "admob_rewarded"); }
    public String getFacebookBanner() { return prefs.getString("facebook_banner", "facebook_banner"); }
    public String getFacebookInterstitial() { return prefs.getString("facebook_interstitial", "facebook_interstitial"); }
    public String getFacebookNative() { return prefs.getString("facebook_native", "facebook_native"); }
    public String getFacebookNativeBanner() { return prefs.getString("facebook_native_banner", "facebook_native_banner"); }
    public String getFacebookRewardedId() { return prefs.getString("facebook_rewarded", "facebook_rewarded"); }
    public String getMopubBanner() { return prefs.getString("mopub_banner", "mopub_banner"); }
    public String getMopubInterstitial() { return prefs.getString("mopub_interstitial", "mopub_interstitial"); }
    public String getMopubNative() { return prefs.getString("mopub_native", "mopub_native"); }
    public String getMopubRewardedId() { return prefs.getString("mopub_rewarded", "mopub_rewarded"); }

    /** Network order codes: 100, 200, 300, or a weight from 1 to 999. */
    public long getBannerPriority() { return prefs.getLong("banner_priority", 100); }
    public long getChooseInterstitial() { return prefs.getLong("choose_interstitial", 100); }
    public long getChooseNative() { return prefs.getLong("choose_native", 100); }
    public long getRewardedSequence() { return prefs.getLong("rewarded_sequence", 100); }

    /**
     * Ad-free follows the premium flag and nothing else.
     */
    public boolean isAdFree() { return getPremium(); }

    /**
     * One key per feature: "logo" is stored under "unlocked_logo".
     */
    public boolean isFeatureUnlocked(String feature) { return prefs.getBoolean("unlocked_" + feature, false); }

    public void unlockFeature(String feature) { putBoolean("unlocked_" + feature, true); }

    /** Ids of the ads already shown, so a recommended app is not shown next to its own ad. */
    public Set<String> getAdIds() { return new HashSet<>(prefs.getStringSet("ad_ids", new HashSet<String>())); }

    public void addAdId(String id) {
        Set<String> ids = getAdIds();
        ids.add(id);
        // Writes the modified copy back as a new set.
        prefs.edit().putStringSet("ad_ids", ids).apply();
    }

    /**
     * After removal, getAdIds gives an empty set.
     */
    public void clearAdIds() { prefs.edit().remove("ad_ids").apply(); }

    /** JSON lists of RecommendApp and RelateApp. */
    public String getRecommendAppJson() { return prefs.getString("recommend_app_json", "[]"); }

    public String getRelateAppJson() { return prefs.getString("relate_app_json", "[]"); }
}
