/*
 * Static helpers for an Android music app: building and parsing query strings, parsing JSON,
 * reading network, device and memory state, picking a server URL, describing songs for playback,
 * loading cover art with Glide, downloading songs with the Fetch library and publishing them to
 * the shared audio collection, caching text in a private "profile" directory, and showing the
 * premium dialog. The download path shares two static fields. getSelectedSong creates the client
 * through createFetch when mainFetch is null and enqueues a request. The listener's onCompleted
 * either copies the file into MediaStore or scans it, then calls endOfDownload. endOfDownload
 * closes the client and nulls it once no pending downloads remain, so the next request builds a
 * fresh one.
 */
package com.ralderex.aydym.v2.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.gms.common.util.IOUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.utils.GlideApp;
import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.MutableExtras;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final String TAG = "AydymLogger";
    /**
     * Shared download client. It is null until getSelectedSong calls createFetch, and
     * endOfDownload sets it back to null after closing it.
     */
    private static Fetch mainFetch;
    /**
     * Built once on the first createFetch and kept when mainFetch is closed, so each new client
     * gets the same listener object.
     */
    private static FetchListener fetchListener;


    /**
     * Pads to two characters only when the value is below 10: 7 gives "07", while 12 gives "12".
     */
    public static String convertNumber(int num) {
        return num < 10 ? ("0" + num) : (String.valueOf(num));
    }

    /**
     * Thin wrapper: text that is not a JSON object makes the constructor throw JSONException.
     */
    public static JSONObject getJsonFromString(String str) throws IOException, JSONException {
        return new JSONObject(str);
    }

    /**
     * Thin wrapper: text that is not a JSON array makes the constructor throw JSONException.
     */
    public static JSONArray getJsonArrayFromString(String str) throws IOException, JSONException {
        return new JSONArray(str);
    }

    /**
     * Builds a URL query suffix that starts with "?". Pairs with a null value are skipped, so an
     * empty map, or one with only null values, yields "". Order follows HashMap iteration rather
     * than insertion. Both key and value are form-encoded, so {"q": "a b"} gives "?q=a+b".
     */
    public static String getParamsDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        boolean isFirst = true;
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                if (isFirst) {
                    isFirst = false;
                    result.append("?");
                } else
                    result.append("&");
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return result.toString();
    }

    // Logging is disabled.
    public static void log(String msg) {
    }


    /**
     * Reports connected whenever getActiveNetworkInfo returns non-null. Any exception, such as a
     * missing service, is printed and reported as false.
     */
    public static boolean isNetworkConnected(Context myContext) {
        ConnectivityManager conMgr = null;
        boolean isConnected = false;
        try {
            conMgr = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr.getActiveNetworkInfo() != null)
                isConnected = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isConnected;
    }


    /**
     * True only when there is an active network and its type is Wi-Fi. With no active network the
     * result is false.
     */
    public static boolean isConnectionWiFi(Context myContext) {
        ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Starts from R.string.serverUrl. With a non-null currentUrl, one entry of the "extraUrlList" JSON
     * array in preferences is picked at random. For example, with 3 entries nextInt(3) yields
     * 0..2. If the pick equals currentUrl (ignoring case), the default is kept and no other entry is
     * tried. Errors while reading the list also keep the default.
     */
    public static String getAvailableServerUrl(final String currentUrl, final Context myContext) {
        String url = null;
        try {
            url = myContext.getString(R.string.serverUrl);
            if (currentUrl != null) {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
                    final String extraUrlList = preferences.getString("extraUrlList", null);
                    if (extraUrlList != null) {
                        JSONArray jsonResult = Utils.getJsonArrayFromString(extraUrlList);
                        if (jsonResult.length() > 0) {
                            int length = jsonResult.length();
                            Random random = new Random();
                            int random_index = random.nextInt(length);
                            log("random: " + random_index);
                            log("length: " + length);
                            if (!jsonResult.getString(random_index).equalsIgnoreCase(currentUrl)) {
                                url = jsonResult.getString(random_index);
                                log("url is: " + url);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // This is reached only if the resource lookup fails. It falls back to the literal when
            // currentUrl is null, and to currentUrl otherwise.
            e.printStackTrace();
            if (currentUrl == null)
                url = "https://songs.example";
            else
                url = currentUrl;
        }
        return url;
    }
    /**
     * Takes the song at index, or the last song when index is past the end. TRACK_NUMBER still
     * uses index + 1, so with 3 songs and index 5 it describes song 3 as track 6. An empty list
     * makes songs.get(-1) throw.
     */
    public static MediaDescriptionCompat getMediaDescription(int index, ArrayList<Song> songs) {

        Bundle extras = new Bundle();
        Song s = null;
        if (index < songs.size())
            s = songs.get(index);
        else s = songs.get(songs.size() - 1);
        // The cover comes from the Song. loadBitmap is one place that stores it there after a
        // successful load.
        extras.putParcelable(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART, s.getCoverBitmap());

        extras.putParcelable(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, s.getCoverBitmap());
        extras.putString(
                MediaMetadataCompat.METADATA_KEY_ARTIST, s.getArtistName());
        extras.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION, s.getDurationInMs());
        extras.putLong(
                MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, songs.size());
        extras.putLong(
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, index + 1);
        return new MediaDescriptionCompat.Builder()
                .setMediaId(s.getId())
                .setIconBitmap(s.getCoverBitmap())
                .setTitle(s.getName())
                .setDescription(s.getArtistName())
                .setExtras(extras)
                .build();
    }

    /**
     * Loads imageUri as a bitmap of at most 300x300 in RGB_565, caching the fetched source data on
     * disk. On success it stores the bitmap on the song and passes it to the notification
     * callback. On failure the callback is not invoked. submit() runs the request without a view
     * target.
     */
    public static void loadBitmap(final Context context, final Song song, final String imageUri, final PlayerNotificationManager.BitmapCallback callback) {
        GlideApp.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(300, 300)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its default failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                         song.setCoverBitmap(resource);
                        callback.onBitmap(resource);
                        // Returning false lets Glide also deliver the resource to its target as
                        // usual.
                        return false;
                    }
                }).load(imageUri)
                .submit();
    }

    /**
     * Fills a fresh MemoryInfo snapshot from the system ActivityManager, going through the
     * application context.
     */
    public static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Removes the login and premium keys, and apply() writes them asynchronously. Afterwards
     * getSelectedSong finds no "access_token" and uses the plain download URL. The download error
     * handler finds no "username" and treats the user as logged out.
     */
    public static void clearCookies(Activity myContext) {
        SharedPreferences appSenseSharedPref = PreferenceManager.getDefaultSharedPreferences(myContext);
        SharedPreferences.Editor editor = appSenseSharedPref.edit();
        editor.remove("username");
        editor.remove("token_type");
        editor.remove("access_token");
        editor.remove("profileType");
        editor.remove("startingDate");
        editor.remove("endingDate");
        editor.remove("changed");
        editor.remove("premiumObjectLastUpdated");
        editor.apply();
    }

    /**
     * Returns ANDROID_ID, which getSelectedSong inserts into the authenticated download URL.
     */
    public static String getDeviceId(Context myContext) {
        return Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    /**
     * Avoids repeating the maker. With MANUFACTURER "Maker" and MODEL "Maker M1" it returns "Maker
     * M1", and with MODEL "M1" it returns "Maker M1". The prefix check is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE + "";
    }

    /**
     * True only for an 8-character string that is "6" followed by seven digits, such as
     * "61234567". "71234567" gives false. Surrounding spaces pass the trimmed length check but
     * fail the match on the untrimmed text. Null or a non-digit second character throws, which the
     * catch turns into false.
     */
    public static boolean checkPhoneNumber(String phone) {
        try {
            if (phone.trim().length() == 8) {
                String pattern = "6\\d{7}";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(phone);
                int f = Integer.parseInt(phone.substring(1, 2));
                if (m.matches() && (f >= 0 && f <= 9))
                    return true;
                else
                    return false;
            } else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null or empty input gives false. Otherwise the whole input must match Android's built-in
     * email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Rounds the current local time down to the start of its six-hour block (0, 6, 12 or 18
     * o'clock), using the default time zone. For example, 14:37:12 becomes 12:00:00.000 of the
     * same day, and 23:10 becomes 18:00.
     */
    public static Date getCurrentTimePeriod() {
        Date dNow = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dNow);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int toHour = 18;
        if (hour < 6) {
            toHour = 0;
        } else if (hour < 12) {
            toHour = 6;
        } else if (hour < 18) {
            toHour = 12;
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, toHour);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Configures at most 3 parallel downloads under one namespace. The notification manager
     * resolves its actions through the default Fetch instance.
     */
    private static void createFetch(Context context) {
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(3)
                .setNotificationManager(
                        new DefaultFetchNotificationManager(context) {
                            @NotNull
                            @Override
                            public Fetch getFetchInstanceForNamespace(@NotNull String namespace) {
                                return Fetch.Impl.getDefaultInstance();
                            }
                        }).setNamespace("FetchNameSpace").build();

        // Registers the same configuration as the default, so the notification manager's
        // getDefaultInstance() lookup gets a client built with these settings. mainFetch itself
        // comes from getInstance on the next line.
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
        mainFetch = Fetch.Impl.getInstance(fetchConfiguration);

        // The listener is created only once. Later calls skip this block and only re-add the
        // existing object to the new client.
        if (fetchListener == null) {
            fetchListener = new FetchListener() {
                @Override
                public void onAdded(@NotNull Download download) {
                    log("onAdded");
                }

                @Override
                public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
                    log("onQueued: " + waitingOnNetwork);
                }

                @Override
                public void onWaitingNetwork(@NotNull Download download) {
                    log("onWaitingNetwork");
                }

                // On API 29 and later the file sits in app-specific storage, so copyToExternal
                // publishes it to the shared audio collection under the "file_name" extra. On
                // older versions the file is already in shared storage and only needs a media
                // scan.
                @Override
                public void onCompleted(@NotNull Download download) {
                    log("onCompleted: " + download.getFile());
                    try {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            copyToExternal(context, download.getFile(), download.getRequest().getExtras().getString("file_name", "Songs.example"));
                        } else {
                            MediaScannerConnection.scanFile(context, new String[]{download.getFile()}, null, null);
                        }
                        // Skipped if the copy or scan throws, in which case the client stays open.
                        endOfDownload();
                    } catch (Exception e) {
                        log("exception after download");
                        e.printStackTrace();
                    }
                }

                // Acts only when a throwable is present and the HTTP response code is not 200. It
                // then shows a login toast if no "username" is saved, and logs a DOWNLOAD_ERROR
                // analytics event with the code, the login state and the song name.
                @Override
                public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    log("onError: ");

                    if (throwable != null) {
                        try {
                            throwable.printStackTrace();
                            if (error.getHttpResponse() != null) {
                                log("error: " + error.getHttpResponse().getCode());
                                if (error.getHttpResponse().getCode() != 200) {
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                    String username = preferences.getString("username", null);
                                    if(username == null)
                                        Toast.makeText(context, context.getString(R.string.login_to_download), Toast.LENGTH_LONG).show();
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                    Bundle bundleErrors = new Bundle();
                                    bundleErrors.putString("error_code", String.valueOf(error.getHttpResponse().getCode()));
                                    bundleErrors.putString("logged_in", username == null ? "false" : "true");
                                    bundleErrors.putString("name", download.getRequest().getExtras().getString("file_name", "Songs.example"));
                                    mFirebaseAnalytics.logEvent("DOWNLOAD_ERROR", bundleErrors);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {
                    log("onDownloadBlockUpdated: " + totalBlocks);
                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                    log("onStarted: " + totalBlocks);
                }

                @Override
                public void onProgress(@NotNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
                    log("onProgress: " + etaInMilliseconds);
                }

                @Override
                public void onPaused(@NotNull Download download) {
                    log("onPaused");
                }

                @Override
                public void onResumed(@NotNull Download download) {
                    log("onResumed");
                }

                @Override
                public void onCancelled(@NotNull Download download) {
                    log("onCancelled");
                }

                @Override
                public void onRemoved(@NotNull Download download) {
                    log("onRemoved");
                }

                @Override
                public void onDeleted(@NotNull Download download) {
                    log("onDeleted");
                }

            };
        }
        mainFetch.addListener(fetchListener);


    }

    /**
     * On API 23 and later, asks for both storage permissions with request code 110. The cast
     * requires an Activity context, and the result is delivered to that activity's permission
     * callback.
     */
    private static void checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 110);

        }
    }

    /**
     * Publishes a downloaded file as a new audio entry named name + ".mp3". A file of length 0,
     * including a missing one, returns at once and stays where it is. On success the private copy
     * is deleted.
     */
    public static void copyToExternal(Context context, String src, String name) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        File mFile = new File(src);
        log("file size is: " + mFile.length());
        if (mFile.length() == 0)
            return;
        log("step1: ");


        ContentValues songDetails = new ContentValues();
        log("step2: ");
        songDetails.put(MediaStore.Audio.Media.DISPLAY_NAME,
                name + ".mp3");
        songDetails.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        // RELATIVE_PATH is only set on API 29 and later. It places the entry under the Music
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            songDetails.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
        log("step3: ");
        // A pending entry stays hidden from other apps until the copy completes and the flag is
        // cleared below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            songDetails.put(MediaStore.Audio.Media.IS_PENDING, 1);
        log("step4: ");
        Uri main = null;
        // API 29 and later target the primary external volume explicitly. Older versions use the
        // legacy external audio URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            main = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        else
            main = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        log("step5: ");
        final Uri songContentUri = resolver.insert(main, songDetails);
        log("step6: ");
        if (songContentUri == null)
            log("item is null");
        // Try-with-resources closes the descriptor and both streams before the pending flag is
        // cleared, so the entry becomes visible only after all bytes are written.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(songContentUri, "w", null);
             FileInputStream in = new FileInputStream(mFile.getPath());
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            if (pfd == null)
                log("pfd is null");
            log("started copying");
            IOUtils.copyStream(in, out);
            log("end of copying");
        } catch (Exception e) {
            log("exception in copy");
            e.printStackTrace();
            // The unfinished entry is removed and the private copy is kept.
            if (songContentUri != null)
                resolver.delete(songContentUri, null, null);
            return;
        }
        // Clearing drops the name, type and path, so the update changes only the pending flag.
        songDetails.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
        resolver.update(songContentUri, songDetails, null, null);
        // The private copy is removed only after a successful copy and update.
        mFile.delete();
    }

    /**
     * Enqueues a download of the song to <app_name>/<song name>.mp3. On API 29 and later the
     * folder is under the app-specific Music directory, from which onCompleted later moves the
     * file. On older versions it is under the external storage root. The client is created lazily.
     * The "file_name" extra set here is read back by onCompleted and onError.
     */
    public static void getSelectedSong(Song song, Context context) {
        File file;
        File baseFolder;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String accessToken = preferences.getString("access_token", null);
        if (mainFetch == null)
            createFetch(context);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            File rootPath = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), context.getString(R.string.app_name));
            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }
            baseFolder = rootPath;
            file = new File(rootPath, song.getName() + ".mp3");
        } else {
            file = new File(Environment.getExternalStorageDirectory().getPath(), context.getString(R.string.app_name));
            if (!file.exists()) {
                file.mkdirs();
            }
            baseFolder = file;
            file = new File(file, song.getName() + ".mp3");
        }
        // The song name becomes part of the path, so it is checked. A name such as "../x" resolves
        // outside baseFolder, and the method returns without enqueuing anything.
        if (!isInsideFolder(baseFolder, file)) {
            log("file path is outside of download folder: " + file.getPath());
            return;
        }
        log("file path is: " + file.getPath());
        String dUrl = song.getdUrl();
        // Without a saved access token the plain URL is used. With one, the format resource
        // combines the song URL, ANDROID_ID and the token, in that order.
        if (accessToken == null)
            dUrl = song.getdUrl();
        else {
            dUrl = String.format(context.getString(R.string.dUrlFormat), song.getdUrl(), Utils.getDeviceId(context), accessToken);
        }
        final Request request = new Request(dUrl, file.getPath());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        request.setTag(song.getName());
        // Asks the server to close the HTTP connection after the response instead of keeping it
        // alive.
        request.addHeader("Connection", "close");
        MutableExtras extras = new MutableExtras();
        extras.putString("file_name", song.getName());
        request.setExtras(extras);
        // Both callbacks only log. The outcome of the download itself arrives through
        // fetchListener.
        mainFetch.enqueue(request, updatedRequest -> {

            log("started to download");
        }, error -> {
            log("http response is: " + error.getHttpResponse());
            if (error.getHttpResponse() != null)
                log("not started to download: " + error.getHttpResponse().getCode());
            if (error.getThrowable() != null)
                error.getThrowable().printStackTrace();
        });


    }

    /**
     * Canonical paths resolve "." and ".." before comparing. The added separator stops a sibling
     * from passing the prefix test: "/base/Music2/x.mp3" does not start with "/base/Music/". An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String basePath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Queries asynchronously for downloads that are still downloading, queued, added, paused or in
     * state NONE. If none remain, it detaches the listener, closes the client and nulls mainFetch.
     * Downloads in other states, such as failed or completed, do not keep the client open.
     */
    private static void endOfDownload() {
        try {
            List<Status> statusList = new ArrayList<>();
            statusList.add(Status.DOWNLOADING);
            statusList.add(Status.QUEUED);
            statusList.add(Status.NONE);
            statusList.add(Status.ADDED);
            statusList.add(Status.PAUSED);
            if (mainFetch != null) {
                mainFetch.getDownloadsWithStatus(statusList, downloads -> {
                    if (downloads.size() == 0) {
                        if (mainFetch != null) {
                            if (fetchListener != null)
                                mainFetch.removeListener(fetchListener);
                            mainFetch.close();
                        }

                        mainFetch = null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats epoch milliseconds in the default time zone. The "kk" pattern gives hours 1–24, so
     * five past midnight prints as "24:05". A null argument fails when it is unboxed.
     */
    public static String getFormattedTimeEvent(Long timeEvent) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm", Locale.ENGLISH);
        return sdf.format(new Date(timeEvent));
    }

    /**
     * Uses the same private "profile" directory as loadCacheText and the saveJSON methods. A
     * missing file is ignored.
     */
    public static void deleteCacheFile(final Activity myContext, String fileName) {
        ContextWrapper cw = new ContextWrapper(myContext.getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File f = new File(directory + File.separator + fileName);
        if (f.exists())
            f.delete();

    }

    /**
     * Returns only the first line of the file, or null when the file is missing or reading fails.
     * The saveJSON methods write JSON's toString output, which escapes newlines inside strings, so
     * a saved document comes back whole.
     */
    public static String loadCacheText(final Activity myContext, String fileName) {
        ContextWrapper cw = new ContextWrapper(myContext.getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File f = new File(directory + File.separator + fileName);
        try {
            if (f.exists()) {
                InputStream inputStream = new FileInputStream(f);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String result = reader.readLine();
                reader.close();
                return result;
            } else
                return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the file with the array's compact text. A null activity returns silently, and an
     * IOException is only printed.
     */
    public static void saveJSONArrayToFile(final Activity myContext, final String fileName, JSONArray json) {
        if (myContext == null)
            return;
        ContextWrapper cw = new ContextWrapper(myContext.getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File file = new File(directory + File.separator + fileName);
        try {
            FileWriter fw = new FileWriter(file);
            fw.write(json.toString());
            fw.flush();
            fw.close();
            log("file saved: " + fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveJSONArrayToFile, but for a JSON object.
     */
    public static void saveJSONToFile(final Activity myContext, final String fileName, JSONObject json) {
        if (myContext == null)
            return;
        ContextWrapper cw = new ContextWrapper(myContext.getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File file = new File(directory + File.separator + fileName);
        try {
            FileWriter fw = new FileWriter(file);
            fw.write(json.toString());
            fw.flush();
            fw.close();
            log("json file saved: " + fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Splits on "&" and then "=", and URL-decodes both sides. "a=1&b&c=x%20y" gives {a:"1", b:"",
     * c:"x y"}. Only the text between the first and second "=" is kept as the value. A repeated
     * key keeps its last value, and "" gives {"":""}.
     */
    public static Map<String, String> stringToMap(String input) {
        Map<String, String> map = new HashMap<String, String>();
        String[] nameValuePairs = input.split("&");
        for (String nameValuePair : nameValuePairs) {
            String[] nameValue = nameValuePair.split("=");
            try {
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
                        nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return map;
    }
    /**
     * Shows a cancelable, untitled dialog. It displays the date range only when both dates are
     * given. The option list is filled from the "features" array of the cached
     * premium_object.json. A missing cache or a parse error leaves the list empty, but the dialog
     * is still shown.
     */
    public static void showDialogSuccessPremium(Activity context, String dateFrom, String dateTo){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_success_premium, null);
        String features = loadCacheText(context, "premium_object.json");
        String datePeriod = "";
        if(dateFrom != null && dateTo != null)
            datePeriod = "("+dateFrom + " - " + dateTo+")";
        final TextView datePeriodTextView = popupView.findViewById(R.id.datePeriod);
        if(datePeriod.length() > 0){
            datePeriodTextView.setText(datePeriod);
            datePeriodTextView.setVisibility(View.VISIBLE);
        }


        if(features != null){
            try{
                JSONObject premiumObject = getJsonFromString(features);
                ListView optionsListView = popupView.findViewById(R.id.options_listview);

                List<String> options = new ArrayList<>();
                if (premiumObject.has("features")) {
                    JSONArray items = premiumObject.getJSONArray("features");
                    for (int i = 0; i < items.length(); i++) {
                        options.add(items.getString(i));
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_premium_option, options);
                optionsListView.setAdapter(adapter);
                optionsListView.setClickable(false);
                // Called after setAdapter because it measures items through the adapter. The 40 is
                // added as raw pixels.
                setGridViewHeightBasedOnChildren(optionsListView, 1, 40);
            } catch (Exception e){
                e.printStackTrace();
            }
        }


        dialog.setContentView(popupView);
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // The button is looked up on the dialog, which works only after setContentView has
        // attached popupView.
        View continueButton = dialog.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sizes the list so that all rows fit without scrolling. It measures the first item with
     * unspecified size specs and multiplies its height by the number of rows. With 5 items, 1
     * column and 48px items it sets 5 × 48 + paddingBottom. When items do not exceed columns, one
     * row's height is used.
     */
    public static void setGridViewHeightBasedOnChildren(ListView gridView, int
            columns, int paddingBottom) {
        ListAdapter gridViewAdapter = gridView.getAdapter();

        if (gridViewAdapter == null) {
            return;
        }

        // Get total number of different data items in gridview
        int items = gridViewAdapter.getCount();
        int rows = 0;

        // Only the first item is measured, so every row is assumed to have its height.
        View listItem = gridViewAdapter.getView(0, null, gridView);
        if (listItem == null) {
            return;
        }
        listItem.measure(0, 0);

        // Height of a single row, measured from the first item
        int totalHeight = listItem.getMeasuredHeight();
        float x = 1;
        if (items > columns) {
            // Calculate number of rows
            x = items/columns;
            rows = (int) (x );
            totalHeight *= rows;
        }

        // Set gridview height
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight + paddingBottom;
        gridView.setLayoutParams(params);
        // Setting new layout params and requesting a layout makes the parent apply the new height.
        gridView.requestLayout();
    }
}
