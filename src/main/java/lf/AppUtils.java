package lf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

/**
 * Static helpers of the app: logging and analytics, files and assets, bitmaps, screen metrics and
 * device facts. Analytics events and user properties are written to the log.
 */
public class AppUtils {
    public static final String TAG = "JigsawPuzzle";
    private static boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The app's debuggable flag, read from the application context that ContextProvider holds.
     */
    public static boolean isDebugMode() {
        Context context = ContextProvider.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    //region Logging and analytics
    public static void logDebug(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void reportError(String tag, String message, Exception e) {
        Log.e(TAG, tag + ": " + message, e);
    }

    public static void logEvent(Context context, String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + (params != null ? params.toString() : "{}"));
    }

    public static void logAnalyticsEvent(Context context, String name, Bundle params) {
        logEvent(context, name, params);
    }

    public static void setUserProperty(Context context, String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }

    /**
     * The label of the usage event for the launch counter.
     */
    public static String getUsageLabel(int launchCount) {
        if (launchCount <= 1) return "first_launch";
        if (launchCount <= 3) return "new_user";
        if (launchCount <= 10) return "returning_user";
        return "loyal_user";
    }
    //endregion

    //region Share links
    /**
     * Decodes a share-link or referrer parameter: URL-safe Base64 of UTF-8 text. "" when the value
     * can't be decoded.
     */
    public static String decodeParameter(String name, String value) {
        try {
            byte[] data = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String text = new String(data, StandardCharsets.UTF_8);
            for (char c : text.toCharArray()) {
                if (c == '\uFFFD' || Character.isISOControl(c)) return "";
            }
            return text;
        } catch (Exception e) {
            logDebug("AppUtils", "decodeParameter " + name + " failed");
            return "";
        }
    }

    /**
     * A one-way hex digest (SHA-256) of the salt and the value.
     */
    public static String computeHash(String salt, String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }
    //endregion

    //region Files and assets
    /**
     * Opens a path: "assets/..." reads the bundled asset, anything else the file.
     */
    public static InputStream openPath(Context context, String path) throws java.io.IOException {
        if (path.startsWith("assets/")) {
            return context.getAssets().open(path.substring("assets/".length()));
        }
        return new FileInputStream(path);
    }

    public static String readText(Context context, String path) throws java.io.IOException {
        try (InputStream in = openPath(context, path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Reads a JSON object from an asset ("assets/...") or a file; on failure parses the fallback
     * text, or returns null when there is none.
     */
    public static JSONObject loadJsonObject(Context context, String path, String fallbackJson) {
        try {
            return new JSONObject(readText(context, path));
        } catch (Exception e) {
            logDebug("AppUtils", "loadJsonObject " + path + " failed");
            try {
                return fallbackJson != null && fallbackJson.length() > 0 ? new JSONObject(fallbackJson) : null;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    public static boolean copyAsset(Context context, String assetPath, String destPath) {
        try (InputStream in = openPath(context, assetPath); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static void createParentFolders(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteFile(String path) {
        return path != null && deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        return file.delete();
    }

    public static boolean fileExists(Context context, String path) {
        if (path == null || path.length() == 0) return false;
        if (path.startsWith("assets/")) {
            try (InputStream in = openPath(context, path)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return new File(path).isFile();
    }

    public static String getAppFilesFolder(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Where downloaded puzzle images are kept.
     */
    public static String getDownloadDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "downloads");
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static Class<?> getGameActivityClass(Context context) {
        return PuzzlePlayActivity.class;
    }
    //endregion

    //region Bitmaps
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
    }

    /**
     * The size of the image at a path, scaled to fit inside maxWidth x maxHeight with its ratio
     * kept; {0, 0} when it can't be read.
     */
    public static int[] getScaledSize(Context context, String path, int maxWidth, int maxHeight) {
        int[] size = readImageSize(context, path);
        if (size[0] <= 0 || size[1] <= 0) return new int[]{0, 0};
        float scale = Math.min((float) maxWidth / size[0], (float) maxHeight / size[1]);
        return new int[]{Math.max(1, Math.round(size[0] * scale)), Math.max(1, Math.round(size[1] * scale))};
    }

    public static int[] readImageSize(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openPath(context, path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            logException(e);
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Decodes the image at a path (asset or file) scaled to the given width, ratio kept; null when
     * it can't be decoded.
     */
    public static Bitmap decodeBitmap(Context context, String path, int width, Bitmap.Config config) {
        int[] size = readImageSize(context, path);
        if (size[0] <= 0 || size[1] <= 0 || width <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= width) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = openPath(context, path)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            logException(e);
            return null;
        }
        if (bitmap == null) return null;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return resizeBitmap(bitmap, width, height);
    }

    /**
     * Writes the bitmap as a JPEG into the device's pictures through MediaStore, or, where no media
     * provider takes it, as a file in the public Pictures folder. Its Uri, or null on failure.
     */
    public static Uri saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)) return null;
                }
                return uri;
            }
        } catch (Exception e) {
            logDebug("AppUtils", "no media provider took the image: " + e);
            if (uri != null) context.getContentResolver().delete(uri, null, null);
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out) ? Uri.fromFile(file) : null;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }
    //endregion

    //region Screen and device
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's long side, then its short side, in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels)};
    }

    /**
     * The play screen's geometry from its content size (else the screen's): {puzzle width, puzzle
     * height, inventory strip width, right, left, top and bottom margin}. The board lies beside the
     * strip; the puzzle area is the largest centred 4:3 rect within 84 % of it.
     */
    public static int[] getScreenMetrics(Context context, int[] contentSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = contentSize[0] > 0 ? contentSize[0] : dm.widthPixels;
        int height = contentSize[1] > 0 ? contentSize[1] : dm.heightPixels;
        int strip = context.getResources().getDimensionPixelSize(tek.games.net.jigsawpuzzle.R.dimen.inventory_width);
        int boardWidth = width - strip;
        int puzzleWidth = (int) Math.min(boardWidth * 0.84f, height * 0.84f * 4 / 3);
        int puzzleHeight = puzzleWidth * 3 / 4;
        int marginX = (boardWidth - puzzleWidth) / 2;
        int marginY = (height - puzzleHeight) / 2;
        return new int[]{puzzleWidth, puzzleHeight, strip, marginX, marginX, marginY, marginY};
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return "";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            return "other";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Users in the EU/EEA time zones count as GDPR users.
     */
    public static boolean isGdprUser(Context context) {
        String zone = TimeZone.getDefault().getID();
        return zone.startsWith("Europe/") || zone.startsWith("Atlantic/Reykjavik");
    }

    public static boolean isHighAnrDevice(Context context) {
        return Runtime.getRuntime().availableProcessors() < 2;
    }

    public static boolean isLowMemoryDevice() {
        return Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024;
    }

    /**
     * True when the heap can still grow by the given megabytes.
     */
    public static boolean isMemoryAvailable(int megabytes) {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return free >= megabytes * 1024L * 1024L;
    }

    public static String getDeviceInfo() {
        return String.format(Locale.ROOT, "%s %s sdk%d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
    }
    //endregion
}
