package com.brisatix.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.base.BaseActivity;
import com.brisatix.objects.FeedObject;
import com.brisatix.widgets.DeleteYappWidget;
import com.brisatix.widgets.DeleteYappWidget_;
import com.brisatix.widgets.EpisodeInfoWidget;
import com.brisatix.widgets.EpisodeInfoWidget_;
import com.brisatix.widgets.PhotoChooserWidget;
import com.brisatix.widgets.PhotoChooserWidget_;
import com.brisatix.widgets.ShareToWidget;
import com.brisatix.widgets.ShareToWidget_;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers used across the app: date and number formats, hashes, fonts, keyboard, image
 * loading, the app's small dialogs and a few view and intent helpers.
 */
public class Utilities {

    /**
     * The server's published_at format, in UTC. Not thread-safe.
     */
    public static final SimpleDateFormat sdf = createServerDateFormat();

    /**
     * How a publish date is shown, in the device's time zone.
     */
    public static final DateFormat dateFormatToShow = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    /**
     * This file must exist in assets; it is loaded at the first overrideFonts call.
     */
    private static final String APP_FONT = "Symbola.ttf";
    /**
     * Filled on first use by getAppTypeface and reused afterwards.
     */
    private static Typeface appTypeface = null;

    /**
     * Height in dp that the visible window must lose before the keyboard counts as open.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private static SimpleDateFormat createServerDateFormat() {
        // DateFormat.parse(String) stops after the seconds, so trailing text such as a fraction or
        // zone is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // The server value carries no zone and is read as UTC; dateFormatToShow then shows it in
        // the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ******** HASHES AND FORMATS ********

    /**
     * Lower-case hex SHA-1 of the UTF-8 text; null for null.
     */
    public static String SHA1(String text) {
        return hash("SHA-1", text);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; null for null.
     */
    public static String md5(String text) {
        return hash("MD5", text);
    }

    private static String hash(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // UTF-8 is fixed so the hash does not depend on the device's default charset.
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b & 0xff makes the byte unsigned and %02x keeps the leading zero, so 0x0a gives
                // "0a"; the result is 40 characters for SHA-1 and 32 for MD5.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Android runtime has MD5 and SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * For example formatNumber(2.5f, 2) gives "2.50".
     */
    public static String formatNumber(float number, int decimals) {
        // Locale.US keeps the decimal point a dot on every device. A negative decimals gives an
        // invalid pattern and String.format throws.
        return String.format(Locale.US, "%." + decimals + "f", number);
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; for example 65 gives "1:05" and 3725 "1:02:05".
     * Callers add their own "-" for remaining time, so a negative value shows as "0:00".
     */
    public static String formatAudioDuration(long seconds) {
        long s = Math.max(0, seconds);
        long hours = s / 3600;
        long minutes = (s % 3600) / 60;
        long secs = s % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Seconds from "300", "mm:ss" or "hh:mm:ss"; null when the text is not such a duration.
     */
    public static Integer getDurationFromString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Each part is a base-60 digit: "1:02:05" gives (1*60+2)*60+5 = 3725, and a lone number is
        // plain seconds.
        String[] parts = text.trim().split(":");
        // More than hours, minutes and seconds is not a duration.
        if (parts.length > 3) {
            return null;
        }
        int result = 0;
        try {
            for (String part : parts) {
                // Parts are not range-checked, so "1:75" gives 135. An empty or spaced part, as in
                // ":5" or "1: 05", fails parseInt and gives null; split drops a trailing empty
                // part, so "5:" gives 5.
                result = result * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    public static boolean currentVersionSupportBigNotification() {
        // The big notification styles arrived with Jelly Bean (API 16).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    // ******** FONTS ********

    /**
     * Sets the app typeface on every TextView in the tree under view, keeping each one's bold or
     * italic style. A null view is ignored.
     */
    public static void overrideFonts(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Children are visited recursively, so the whole subtree gets the font, however deep it is
        // nested.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFonts(context, group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // Passing the current style keeps bold or italic; setTypeface(tf, style) fakes any of
            // them the app font lacks.
            textView.setTypeface(getAppTypeface(context), current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * Loaded from assets once and cached.
     */
    private static Typeface getAppTypeface(Context context) {
        if (appTypeface == null) {
            appTypeface = Typeface.createFromAsset(context.getAssets(), APP_FONT);
        }
        return appTypeface;
    }

    // ******** SYSTEM ********

    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; from Android 8 on the list holds only
        // this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // className must be non-null and fully qualified, as getClassName returns it.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the activity is gone.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // Without a focused view the decor view's token is used, so the keyboard can still be
        // hidden.
        IBinder token = focused != null ? focused.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
        // No token means the window is not attached, so there is nothing to hide.
        if (token == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        // The view takes focus first because showSoftInput acts on the focused view; SHOW_IMPLICIT
        // is a request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reports keyboard open and close to the listener, each time the state changes. The keyboard
     * counts as open while it hides more than KEYBOARD_MIN_HEIGHT_DP of the window. The layout
     * listener stays on the activity's content view.
     */
    public static void setKeyboardVisibilityListener(Activity activity, final BaseActivity.KeyboardVisibilityListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        // The threshold in pixels: 100 dp at density 2.0 is 200 px.
        final int minHeight = Math.round(KEYBOARD_MIN_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts as closed, so a keyboard already open when this is set is reported at the
            // first layout.
            private boolean wasVisible = false;
            private final Rect visible = new Rect();

            @Override
            public void onGlobalLayout() {
                content.getWindowVisibleDisplayFrame(visible);
                // Root view pixels below the visible frame, which is the keyboard's height while
                // it is open; a bar shorter than the threshold does not count.
                int hidden = content.getRootView().getHeight() - visible.bottom;
                boolean isVisible = hidden > minHeight;
                // Only changes are reported, so repeated layouts with the keyboard open call the
                // listener once.
                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    listener.onKeyboardVisibilityChanged(isVisible);
                }
            }
        });
    }

    /**
     * True when the screen point (getRawX/getRawY) lies on the view.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Both edges are inclusive, so a point on the right or bottom border still counts;
        // view-local getX/getY would give wrong answers.
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    // ******** DIALOGS ********

    public static Dialog createShareDialog(Activity activity, FeedObject feedObject, int startTimestamp) {
        ShareToWidget v = ShareToWidget_.build(activity);
        v.setData(startTimestamp, feedObject);
        return createDialog(activity, v);
    }

    public static Dialog createInfoDialog(Activity activity, FeedObject feedObject) {
        EpisodeInfoWidget v = EpisodeInfoWidget_.build(activity);
        v.setData(feedObject);
        return createDialog(activity, v);
    }

    /**
     * The caller closes the dialog itself, from the listener.
     */
    public static Dialog createPhotoChooserDialog(Activity activity, PhotoChooserWidget.PhotoChooserListener listener) {
        PhotoChooserWidget v = PhotoChooserWidget_.build(activity);
        v.setListener(listener);
        return createDialog(activity, v);
    }

    /**
     * The caller closes the dialog itself, from the listener.
     */
    public static Dialog createDeleteDialog(Context context, FeedObject feedObject, DeleteYappWidget.DeleteWidgetListener listener) {
        DeleteYappWidget v = DeleteYappWidget_.build(context);
        v.setData(feedObject, listener);
        return createDialog(context, v);
    }

    private static Dialog createDialog(Context context, View content) {
        // Every app dialog uses shareDialogStyle, with the widget as its whole content.
        Dialog d = new Dialog(context, R.style.shareDialogStyle);
        d.setContentView(content);
        return d;
    }

    public static void showDefaultDialog(Context context, String message) {
        // context must be an activity to show a dialog window; the OK button with a null listener
        // just dismisses it.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ******** IMAGES ********

    public static void createImageLoaderInstance(Context context) {
        // Used by every displayImage call that passes no options of its own; considerExifParams
        // turns photos by their EXIF orientation.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Must run before any other ImageLoader use; a later init keeps the first configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Shows the image as a circle. The radius is in bitmap pixels and the decoded bitmap can be
     * up to twice the view's size, so the view's whole width is used (drawRoundRect clamps it to
     * a circle); before layout (size 0) a large radius does the same.
     */
    public static DisplayImageOptions getRoundedImageOptions(Context context, int size) {
        int radius = size > 0 ? size : 10000;
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(radius))
                .build();
    }

    /**
     * Shows the rounded default avatar when the image fails to load or has no address.
     */
    public static ImageLoadingListener getSimpleImageListener(final Context context, final int size) {
        return new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showDefaultAvatar(view);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A load can complete without a bitmap; that is handled like a failure.
                if (loadedImage == null) {
                    showDefaultAvatar(view);
                }
            }

            private void showDefaultAvatar(View view) {
                if (view instanceof ImageView) {
                    // No listener is passed here, so a failing default avatar cannot call this
                    // again.
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_avatar,
                            (ImageView) view, getRoundedImageOptions(context, size));
                }
            }
        };
    }

    /**
     * For camera apps that return only a thumbnail in the "data" extra: writes it to a file in
     * the cache folder and returns its file:// Uri. Returns uri when there is no thumbnail or it
     * cannot be written.
     */
    public static Uri createUriFromPhotoIntentForHtcDesireHD(Activity activity, Intent data, Uri uri) {
        // A null intent or no extras returns uri unchanged.
        Bundle extras = data != null ? data.getExtras() : null;
        Object thumbnail = extras != null ? extras.get("data") : null;
        if (!(thumbnail instanceof Bitmap)) {
            return uri;
        }
        OutputStream out = null;
        try {
            // createTempFile picks a unique name, so an earlier photo is never overwritten; the
            // system may clear the cache folder.
            File file = File.createTempFile("photo", ".jpg", activity.getCacheDir());
            out = new FileOutputStream(file);
            ((Bitmap) thumbnail).compress(Bitmap.CompressFormat.JPEG, 100, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return uri;
        } finally {
            // Closed on both paths; a failing close is only logged and the file Uri is still
            // returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * File path of a content:// Uri (from MediaStore's data column, or null if it has none) or of
     * a file:// or plain path Uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // equalsIgnoreCase because Uri does not normalise the scheme's case.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // query gives null when no provider answers the Uri.
            if (cursor == null) {
                return null;
            }
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(column);
                }
                return null;
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }
}
