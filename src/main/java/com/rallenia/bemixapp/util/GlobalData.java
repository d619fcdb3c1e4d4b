/*
 * Shared static helpers and process-wide state for the app's screens: dialogs, keyboard and
 * animation helpers, wake-lock handling, time formatting, filter selection, sharing, and a
 * watermarking pipeline for downloaded videos. ShowProgress caches its views in static fields that
 * SetProgress later updates, so it must run first. CopyWatermarkFromAssets must run before
 * AddWaterMark, because the FFmpeg-style command built there points at the image sequence and font
 * it copies into the hidden app folder. AddWaterMark measures the video, scales overlay positions
 * and font size from a 576x1024 reference, and runs the command through EpEditor. On success it
 * deletes the source, counts the download through the API, and passes the output to ShareVideo.
 */
package com.rallenia.bemixapp.util;

import Jni.VideoUitls;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.garlavik.ezfilter.core.FilterRender;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.MusicTrimModel;
import com.rallenia.bemixapp.model.SongData;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.render.particle.LookupRender512;
import com.rallenia.bemixapp.render.particle.LookupRender64;
import com.rallenia.bemixapp.render.particle.NoFilterRender;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.SneakyThrows;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only static members; every mutable field here is shared by the whole process, so one screen's
 * writes are seen by any other caller until reset.
 */
@SuppressWarnings("ALL")
public class GlobalData {

    /**
     * releaseResource replaces this with a fresh SongData instead of null.
     */
    public static SongData mSongData;
    public static final String[] NOTI_FLAG = {"LIKE", "FOLLOW", "COMMENT"};
    /**
     * Set by stratWakeLock; each call overwrites the reference, so releaseWakeLock can only reach
     * the most recently acquired lock.
     */
    public static PowerManager.WakeLock wl;
    public static boolean isMoreDownloadMagic = false;
    /**
     * These three views are bound by ShowProgress and read by SetProgress; they keep pointing at
     * the last progress dialog's views even after it is dismissed.
     */
    private static TextView txtProgress;
    private static ProgressBar mProgress, progressLoading;
    public static int VIDEO_WIDTH = 1280, VIDEO_HEIGHT = 720;
    /**
     * Inputs to GetScaleRatio; a zero in either one means the size is unknown and yields a height
     * of -1 there.
     */
    public static int bitmapWidth = 0, bitmapHeight = 0;
    public static long videoDuration = 0;
    /**
     * Both models are replaced with empty instances by releaseResource.
     */
    public static MusicTrimModel originalMusicModel = new MusicTrimModel(), selectedMusicModel = new MusicTrimModel();
    public static String songName = "";


    /**
     * Acquires a screen-dim wake lock with no timeout, so it stays held until releaseWakeLock
     * runs; any failure, such as a missing permission, is only printed.
     */
    public static void stratWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            wl.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The isHeld check matters because releasing a reference-counted wake lock that is not held
     * throws a RuntimeException; a null lock is skipped as well.
     */
    public static void releaseWakeLock() {
        try {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a title-less dialog from dialog_alert showing msg; the positive button, a touch
     * outside or back dismisses it. The dialog is not returned, so callers cannot close it
     * themselves.
     */
    public static void showAlert(Context context, String msg) {
        final Dialog mdialog = new Dialog(context);
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mdialog.setContentView(R.layout.dialog_alert);
        TextView tv_msg = mdialog.findViewById(R.id.tv_msg);
        TextView tv_positive = mdialog.findViewById(R.id.tv_positive);
        tv_msg.setText(msg);

        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mdialog.dismiss();
            }
        });
        mdialog.setCancelable(true);
        mdialog.setCanceledOnTouchOutside(true);
        mdialog.show();

    }

    /**
     * Returns a non-cancelable dialog, so back does not close it; the caller must keep the
     * reference and pass it to HideDialog.
     */
    public static Dialog ShowLoading(Activity activity) {

        LogUtil.d("ShowLoading", "ShowLoading......................................");
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard hidden while the loading dialog is on screen.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        d.setContentView(R.layout.dialog_loading);
        // A transparent window background leaves only the layout's own content visible.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setCancelable(false);
        // The current window attributes are copied first so that only width and height change to
        // wrap content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.getWindow().setAttributes(lp);
        d.show();

        ImageView imgLogo = d.findViewById(R.id.imgLogo);
        // The animated logo is loaded after show(); the view is already available because
        // setContentView ran above.
        Glide.with(activity).load(R.raw.splash_logo_demo).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(imgLogo);
        return d;

    }

    /**
     * Same window setup as ShowLoading, but the three progress views are stored in static fields
     * for SetProgress. Here the size attributes are applied after show().
     */
    public static Dialog ShowProgress(Activity activity) {

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        d.setContentView(R.layout.dialog_progress);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.show();
        d.getWindow().setAttributes(lp);

        txtProgress = d.findViewById(R.id.txtProgress);
        mProgress = d.findViewById(R.id.progress);
        progressLoading = d.findViewById(R.id.progressLoading);

        return d;
    }

    @SuppressLint("SetTextI18n")
    public static void SetProgress(int progresss) {

        // Does nothing until ShowProgress has bound the views.
        if (txtProgress != null && mProgress != null && progressLoading != null) {
            // Values up to 100 show a percentage, e.g. 42 gives the text "42%" and a bar at 42;
            // anything above 100 hides both and shows the indeterminate loading view instead.
            if (progresss <= 100) {
                txtProgress.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                progressLoading.setVisibility(View.GONE);

                txtProgress.setText(progresss + "%");
                mProgress.setProgress(progresss);
            } else {
                txtProgress.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                progressLoading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null or already hidden dialogs are ignored; cancel() notifies any cancel listener and then
     * dismisses.
     */
    public static void HideDialog(Dialog d) {
        if (d != null && d.isShowing()) {
            d.cancel();
        }
    }

    /**
     * Shows the same animated raw logo as ShowLoading inside the given view.
     */
    public static void LoadMoreData(Activity activity, final ImageView imgLoadMore) {
        Glide.with(activity).load(R.raw.splash_logo_demo).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(imgLoadMore);
    }

    /**
     * Returns whatever the native getPassword produces.
     */
    public static String getPwd()
    {
        return getPassword();
    }

    /**
     * Implemented in native code; its library must be loaded in the process before the first call,
     * or the call throws UnsatisfiedLinkError.
     */
    public native static String getPassword();

    /**
     * Resets the shared music and song state to empty objects and the duration to 0, so later
     * readers find empty values rather than null.
     */
    public static void releaseResource() {
        originalMusicModel = new MusicTrimModel();
        selectedMusicModel = new MusicTrimModel();
        mSongData = new SongData();
        videoDuration = 0;
    }

    /**
     * Maps a selection number to a new render on each call: 1 to 22 pick a lookup render over a
     * drawable table; 0 and any other number fall through to NoFilterRender.
     */
    public static FilterRender getBeautyFilterByNo(Context context, int currSelBeautyEffectNo) {
        // This default survives whenever no case matches.
        FilterRender newFilter = new NoFilterRender();
        switch (currSelBeautyEffectNo) {
            case 1:
                newFilter = new LookupRender64(context, R.drawable.black_white);
                break;
            case 2:
                newFilter = new LookupRender64(context, R.drawable.clover);
                break;
            case 3:
                // Cases 3, 9, 11 and 12 use LookupRender512; every other case uses LookupRender64.
                newFilter = new LookupRender512(context, R.drawable.cortez);
                break;

            case 4:
                newFilter = new LookupRender64(context, R.drawable.by_the_ocean);
                break;
            case 5:
                newFilter = new LookupRender64(context, R.drawable.out_of_the_vortex);
                break;
            case 6:
                newFilter = new LookupRender64(context, R.drawable.beautiful_in_bloom);
                break;
            case 7:
                // Case 7 builds the same render as case 2, and case 16 the same as case 13.
                newFilter = new LookupRender64(context, R.drawable.clover);
                break;
            case 8:
                newFilter = new LookupRender64(context, R.drawable.paris);
                break;

            case 9:
                newFilter = new LookupRender512(context, R.drawable.city);
                break;
            case 10:
                newFilter = new LookupRender64(context, R.drawable.shu_xin);
                break;
            case 11:
                newFilter = new LookupRender512(context, R.drawable.desert);
                break;
            case 12:
                newFilter = new LookupRender512(context, R.drawable.forest);
                break;
            case 13:
                newFilter = new LookupRender64(context, R.drawable.out_of_ordinary);
                break;
            case 14:
                newFilter = new LookupRender64(context, R.drawable.pegaso);
                break;
            case 15:
                newFilter = new LookupRender64(context, R.drawable.vintage);
                break;
            case 16:
                newFilter = new LookupRender64(context, R.drawable.out_of_ordinary);
                break;
            case 17:
                newFilter = new LookupRender64(context, R.drawable.ai_nian);
                break;
            case 18:
                newFilter = new LookupRender64(context, R.drawable.cha_cha);
                break;
            case 19:
                newFilter = new LookupRender64(context, R.drawable.gm11);
                break;
            case 20:
                newFilter = new LookupRender64(context, R.drawable.old_fashion);
                break;
            case 21:
                newFilter = new LookupRender64(context, R.drawable.guo_yun);
                break;
            case 22:
                newFilter = new LookupRender64(context, R.drawable.fennel_thyme);
                break;

        }

        return newFilter;
    }

    /**
     * Uses the focused view's window token; if nothing has focus, the keyboard is left as it is.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * uri is a package name; the method probes it with getApplicationInfo and maps
     * NameNotFoundException to false.
     */
    public static boolean isAppInstalled(Activity mActivity, String uri) {
        PackageManager pm = mActivity.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * shareFlag is either "DOWNLOAD", "NA" for a system chooser, the story action string, or a
     * target package name; comparisons ignore case.
     */
    public static void ShareVideo(Activity mActivity, String shareFlag, String tmpVideoURL) {

        // For "DOWNLOAD" the file is already in place, so only a confirmation toast is shown.
        if (shareFlag.equalsIgnoreCase("DOWNLOAD")) {
            Toast.makeText(mActivity, mActivity.getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
        } else {
            LogUtil.w("ShareFile", "Path : " + tmpVideoURL + "\tshareFlag : " + shareFlag);

            File mFile = new File(tmpVideoURL);
            if (mFile.exists()) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                // The share text is formatted with the app's own package id.
                String shareMsg = String.format(mActivity.getString(R.string.sharing_app_information), "com.rallenia.bemixapp");
                Intent videoshare = null;
                Uri uri = Uri.fromFile(mFile);

                // The story action is used as the intent action itself and carries the video as
                // data with a type, not as EXTRA_STREAM.
                if (shareFlag.equalsIgnoreCase("com.instagram.share.ADD_TO_STORY")) {
                    videoshare = new Intent(shareFlag);
                    videoshare.setDataAndType(uri, "video/*");
                } else {
                    videoshare = new Intent(Intent.ACTION_SEND);
                    // With "NA" no package is set, so the chooser opened below lists every app
                    // that accepts the type.
                    if(!shareFlag.equalsIgnoreCase("NA"))
                        videoshare.setPackage(shareFlag);
                    videoshare.setType("video/*");
                    videoshare.putExtra(Intent.EXTRA_STREAM, uri);
                }

                videoshare.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
                videoshare.putExtra(Intent.EXTRA_TEXT, shareMsg);

                // The story intent names no package, so read access is granted straight to the
                // receiving app; the other intents carry the grant flag instead.
                if (shareFlag.equalsIgnoreCase("com.instagram.share.ADD_TO_STORY")) {
                    mActivity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    videoshare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                try {
                    // A named package is launched directly; "NA" goes through a chooser titled
                    // "Share to".
                    if(!shareFlag.equalsIgnoreCase("NA")) {
                        mActivity.startActivity(videoshare);
                    }else{
                        mActivity.startActivity(Intent.createChooser(videoshare, "Share to"));
                    }
                } catch (ActivityNotFoundException ex) {
                    // ActivityNotFoundException means no activity matched, so the toast names the
                    // app that belongs to the requested package, with a generic message for any
                    // other package.
                    if (shareFlag.equalsIgnoreCase("com.facebook.katana")) {
                        Toast.makeText(mActivity, "Please install Facebook App", Toast.LENGTH_LONG).show();
                    } else if (shareFlag.equalsIgnoreCase("com.instagram.android")) {
                        Toast.makeText(mActivity, "Please install Instagram App", Toast.LENGTH_LONG).show();
                    } else if (shareFlag.equalsIgnoreCase("com.instagram.share.ADD_TO_STORY")) {
                        Toast.makeText(mActivity, "Please install Instagram App", Toast.LENGTH_LONG).show();
                    } else if (shareFlag.equalsIgnoreCase("com.facebook.orca")) {
                        Toast.makeText(mActivity, "Please install Messenger App", Toast.LENGTH_LONG).show();
                    } else if (shareFlag.equalsIgnoreCase("com.whatsapp")) {
                        Toast.makeText(mActivity, "Please install WhastApp App", Toast.LENGTH_LONG).show();
                    } else if (shareFlag.equalsIgnoreCase("com.twitter.android")) {
                        Toast.makeText(mActivity, "Please install Twitter App", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, "App not found", Toast.LENGTH_LONG).show();
                    }
                    ex.printStackTrace();
                }
            } else {
                // Reached when tmpVideoURL does not point at an existing file.
                Toast.makeText(mActivity, "Something went wrong...!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density, without rounding; e.g. 16 dp at
     * density 2.75 gives 44.0 px.
     */
    public static float getMarginInPixel(Activity activity, float marginInDp) {
        float mabr = marginInDp;
        float d = activity.getResources().getDisplayMetrics().density;
        mabr *= d;
        return mabr;
    }


    public static String getTimeAgo(long time) {
        // Values below 10^12 are taken to be seconds; e.g. 1,600,000,000 becomes 1,600,000,000,000
        // ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        String ago = null;
        // Times in the future, zero or negative leave ago as null, and null is returned.
        if (time <= now && time > 0) {
            final long diff = now - time;
            // Buckets by elapsed time with integer division: 7.5 minutes gives "7 minutes ago", 50
            // to 90 minutes gives "an hour ago", 5 h 59 m gives "5 hours ago", 24 to 48 h gives
            // "Yesterday", and 73 h gives "3 days ago".
            if (diff < 1 * 60 * 1000) {
                ago = "Just Now";
            } else if (diff < 2 * 60 * 1000) {
                ago = "a minute ago";
            } else if (diff < 50 * 60 * 1000) {
                ago = diff / (60 * 1000) + " minutes ago";
            } else if (diff < 90 * 60 * 1000) {
                ago = "an hour ago";
            } else if (diff < 24 * 60 * 60 * 1000) {
                ago = diff / (60 * 60 * 1000) + " hours ago";
            } else if (diff < 48 * 60 * 60 * 1000) {
                ago = "Yesterday";
            } else {
                ago = (diff / (24 * 60 * 60 * 1000)) + " days ago";
            }
        }
        return ago;

    }


    /**
     * Formats a duration in milliseconds as a UTC clock time so no zone offset is added; e.g.
     * 3,723,456 gives "01:02:03.456". HH is the hour of the day, so 25 hours (90,000,000) shows
     * "01:00:00.000".
     */
    public static String GetHumanTime(long milli) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(milli);

        return formatter.format(date);
    }

    /**
     * A 300 ms pulse that shrinks both axes to 90% and back together.
     */
    public static void ViewAnimation(View view) {
        ObjectAnimator objX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.9f, 1.0f);
        ObjectAnimator objY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.9f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.play(objX).with(objY);
        animatorSet.start();
    }

    /**
     * Reports a view (isView true) or a download of VideoId in the background; a view without a
     * stored token uses the anonymous endpoint, while a download always sends the token.
     */
    public static void VideoViewDownloadCount(final Activity mActivity, boolean isView, String VideoId) {

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        TinyDB tinyDB = new TinyDB(mActivity);
        String token = tinyDB.getString("user_token");

        Call<ResponseBody> call = null;

        if (isView) {
            if (tinyDB.getString("user_token").equalsIgnoreCase("")) {
                call = apiService.callViewVideo(VideoId);
            } else {
                call = apiService.callViewVideo(token, VideoId);
            }
        } else {
            call = apiService.callDownloadVideo(token, VideoId);
        }
        // Asynchronous and fire-and-forget: success is only logged. Retrofit on Android delivers
        // these callbacks on the main thread, which the alert dialog below relies on.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response != null) {
                    try {
                        if (response.isSuccessful()) {
                            LogUtil.w("VideoViewDownloadCount", "Successfullyyyyyyyyyyyyyyyyy");
                        } else {
                            try {
                                Gson gson = new GsonBuilder().create();
                                // An unsuccessful response body is parsed as ErrorPojoClass and
                                // its message is shown to the user.
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                showAlert(mActivity, mError.getMessage());
                            } catch (IOException e) {
                                // handle failure to read error
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Log error here since request failed
                LogUtil.e("TAG", t.toString());
            }
        });

    }

    /**
     * Takes the text after the last '/' and, without the extension, cuts it at the last '.'; e.g.
     * "/videos/clip.final.mp4" gives "clip.final.mp4" or "clip.final". A name with no '.' makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public static String GetFileName(String mVideoURL, boolean isWithExt) {

        String filenameWithoutExtension = "";
        String filename;

        filename = mVideoURL.substring(mVideoURL.lastIndexOf('/') + 1, mVideoURL.length());
        filenameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));

        LogUtil.e("FolderName", ">>:" + filenameWithoutExtension);
        if (!isWithExt) {
            return filenameWithoutExtension;
        } else
            return filename;
    }

    /**
     * Reads and logs Settings.Secure.ANDROID_ID for this device.
     */
    public static String GetAndroidId(Activity activity){
        String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        LogUtil.w("DeviceInfo", "ANDROID_ID: " + android_id);
        return android_id;
    }

    /**
     * Copies every file under assets/watermark into a watermark folder inside the hidden app
     * directory, overwriting earlier copies; AddWaterMark reads its image sequence and font from
     * there.
     */
    public static void CopyWatermarkFromAssets(Activity activity) {

        String folder_main = "watermark";

        AssetManager assetManager = activity.getAssets();

        String[] files = null;
        String state = Environment.getExternalStorageState();
        try {
            files = assetManager.list(folder_main);
        } catch (IOException e) {
            LogUtil.e("CopyFontFromAssets", "Failed to get asset file list." + e);
        }

        //Basically looping all files
        for (String filename : files) {

            // mkdir creates only the last folder, so the hidden app directory must already exist;
            // if creation fails, that file is skipped.
            File folder = new File(FileUtils.getAppHidenDir(activity) + "/" + folder_main);
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdir();
            }
            if (success) {

                InputStream in = null;
                OutputStream out = null;

                try {
                    //getting all files
                    in = assetManager.open(folder_main + "/" + filename);

                    //creating public files
                    out = new FileOutputStream(FileUtils.getAppHidenDir(activity) + "/" + folder_main + "/" + filename);
                    // Logs the destination path of each copied asset.
                    LogUtil.i("CopyFontFromAssets", FileUtils.getAppHidenDir(activity) + "/" + folder_main + "/" + filename);

                    //Copy data
                    copyFile(in, out);

                    //closing streams
                    in.close();
                    in = null;
                    // Streams are flushed and closed only after a full copy; an IOException just
                    // logs the file name and moves on to the next file.
                    out.flush();
                    out.close();
                    out = null;

                } catch (IOException e) {
                    LogUtil.e("CopyFontFromAssets", "Failed to copy asset file: " + filename + e);
                }
            }
        }
    }


    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
     * owns them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read = 0;

        //Looping
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @SneakyThrows
    private static int[] GetVideoWidth(String mVideoURL) {
        int[] mWidth = new int[]{0, 0};
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mVideoURL);
            mWidth[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mWidth[1] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (IllegalArgumentException ex) {
            LogUtil.e("SavedActivity", "Exception" + ex.getMessage());
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            LogUtil.e("SavedActivity", "Exception" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Releasing in finally frees the native retriever on both the success and the failure
            // paths.
            retriever.release();
        }
        LogUtil.w("GetVideoWidth()", "VideoWidth : " + mWidth[0] + "\tVideoHeight : " + mWidth[1]);
        return mWidth;
    }

    /**
     * Scales the watermark width in proportion to a 576-px reference where it is 150 px; e.g. a
     * 1080-px video gives 1080*150/576 = 281, so "scale=281:-1". The -1 keeps the image's aspect
     * ratio, and an unknown width keeps 150.
     */
    private static String GetScale(int[] mWidth) {

        int wWidth = 150;
        int vWidth = 576;


        String value = "scale=" + wWidth + ":-1";
        if (mWidth[0] != 0) {
            int nWidth = (mWidth[0] * wWidth) / vWidth;
            value = "scale=" + nWidth + ":-1";
        }
        LogUtil.w("GetScale()", "GetScale: " + value);
        return value;
    }


    /**
     * Scales the overlay offset 15,20 from a 576x1024 reference; e.g. 1080x1920 gives x=28, y=37
     * after integer division. If either dimension is 0, the reference offsets are used.
     */
    private static String GetWaterMarkXY(int[] mWidth) {
        String value = "";
        int wX = 15;
        int wY = 20;

        int vWidth = 576;
        int vHeight = 1024;

        value = "x=" + wX + ":y=" + wY;
        if (mWidth[0] != 0 && mWidth[1] != 0) {
            int nX = (mWidth[0] * wX) / vWidth;
            int nY = (mWidth[1] * wY) / vHeight;
            value = "x=" + nX + ":y=" + nY;
        }

        LogUtil.w("GetWaterMarkXY()", "GetWaterMarkXY: " + value);
        return value;
    }

    /**
     * Same scaling for the user-name text at 65,54; e.g. 1080x1920 gives "x=121:y=101".
     */
    private static String GetUserNameXY(int[] mWidth) {
        String value = "";
        int wX = 65;
        int wY = 54;

        int vWidth = 576;
        int vHeight = 1024;

        value = "x=" + wX + ":y=" + wY;
        if (mWidth[0] != 0 && mWidth[1] != 0) {
            int nX = (mWidth[0] * wX) / vWidth;
            int nY = (mWidth[1] * wY) / vHeight;
            value = "x=" + nX + ":y=" + nY;
        }

        LogUtil.w("GetUserNameXY()", "GetUserNameXY: " + value);
        return value;
    }


    /**
     * Font size 14 at 576 px wide, scaled linearly; e.g. 1080 px gives 26 and 360 px gives 8.
     */
    private static int GetFontSize(int[] mWidth) {

        int fontSize = 14;
        int vWidth = 576;

        int value = fontSize;
        if (mWidth[0] != 0) {
            value = (mWidth[0] * fontSize) / vWidth;
        }
        LogUtil.w("GetFontSize()", "newFontSize: " + value);


        return value;
    }


    /**
     * Starts an asynchronous watermark job on mUrl; on success the source is deleted and the
     * result is shared with shareFlag, while on failure the dialog is only hidden.
     */
    public static void AddWaterMark(final Activity activity, String mUrl, final VideoFeed mVideoFeed,
                                    final Dialog dialog, final String shareFlag, final TextView tmpTxtDownloadCount) {

        // The %d pattern makes FFmpeg read a numbered image sequence, which -loop 1 repeats at 7
        // frames per second as an animated watermark.
        String waterImg = FileUtils.getAppHidenDir(activity) + File.separator +
                "watermark" + File.separator + "wmark_%d.png";
        String waterFont = FileUtils.getAppHidenDir(activity) + File.separator +
                "watermark" + File.separator + "extrabold.ttf";
        final String finalVideoOutput = FileUtils.getDownloadVideoSavePath(activity, false, false)
                + File.separator + FileUtils.GetVideoName(activity, mVideoFeed.getId());

        // The measured size drives the scale, positions and font size below; {0,0} falls back to
        // the reference values.
        int[] mWidth = GetVideoWidth(mUrl);

        StringBuilder cmdString = new StringBuilder();
        // -y lets FFmpeg overwrite an existing output file without asking.
        cmdString.append("-y ");

        cmdString.append("-i ");
        cmdString.append(mUrl);
        cmdString.append(" -framerate 7 -loop 1 -i ");
        cmdString.append(waterImg);

        // Input 1, the image sequence, is scaled and overlaid on input 0's video; shortest=1 ends
        // the output with the main video, because the looping image never ends by itself.
        cmdString.append(" -filter_complex [1]" + GetScale(mWidth) + "[watermark];[0:v][watermark]overlay=" + GetWaterMarkXY(mWidth) + ":shortest=1[final];");
        // The user name passes through escapeDrawText because ':', ',', '[' and similar characters
        // are filter-graph syntax.
        cmdString.append("[final]drawtext=text=" + escapeDrawText("@" + mVideoFeed.getOwner().getUserName()) + ":" + GetUserNameXY(mWidth) + ":fontfile=" + waterFont + ":fontsize=" + GetFontSize(mWidth) + ":fontcolor=white");

        // The ultrafast preset favours encoding speed over output size.
        cmdString.append(" -preset ultrafast ");
        cmdString.append(finalVideoOutput);
        LogUtil.w("AddWaterMark", "Cmd : " + cmdString.toString());
        // The source duration is passed along with the command; onProgress below treats its values
        // as fractions of 1.
        EpEditor.execCmd(cmdString.toString(), VideoUitls.getDuration(mUrl), new OnEditorListener() {
            @Override
            public void onSuccess() {

                // UI work is posted with runOnUiThread so the dialog and TextView are touched on
                // the UI thread, whichever thread the editor calls back on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The unwatermarked source is removed once the output exists; a delete
                            // failure is only printed.
                            org.apache.commons.io.FileUtils.forceDelete(new File(mUrl));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        GlobalData.HideDialog(dialog); // Our Loading Dialog

                        // The download is counted when the file will really be shared: the target
                        // package is installed (for the story action, its receiving app), or the
                        // plain "DOWNLOAD" action was chosen.
                        if (isAppInstalled(activity, shareFlag) || shareFlag.equals("DOWNLOAD")
                                || (shareFlag.equalsIgnoreCase("com.instagram.share.ADD_TO_STORY")
                                && isAppInstalled(activity, "com.instagram.android"))) {
                            // The counter is bumped locally and shown right away, then reported to
                            // the server as a download.
                            mVideoFeed.setDownloads(mVideoFeed.getDownloads() + 1);
                            tmpTxtDownloadCount.setText(FileUtils.ApplyFormat(mVideoFeed.getDownloads()));
                            VideoViewDownloadCount(activity, false, mVideoFeed.getId());
                        }

                        // Sharing is attempted whether or not the download was counted above.
                        GlobalData.ShareVideo(activity, shareFlag, new File(finalVideoOutput).getAbsolutePath());
                    }
                });

                LogUtil.w("AddWaterMark", "onSuccess()   ==> ");
            }

            @Override
            public void onFailure() {
                LogUtil.e("AddWaterMark", "onFailure()   ==> ");
                // On failure there is no share and the source file is kept.
                GlobalData.HideDialog(dialog);
            }

            @Override
            public void onProgress(final float progress) {
                // Progress is only logged; values outside 0 to 100 are flagged in the log.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int progre = (int) (progress * 100);
                        if (progre >= 0 && progre <= 100)
                            LogUtil.e("AddWaterMark", "onProgress()   ==> " + String.valueOf(progre) + "%");
                        else
                            LogUtil.e("AddWaterMark", "onProgress() ********************" + String.valueOf(progre) + "********************");
                    }
                });
            }
        });

    }


    private static String escapeDrawText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(Character.isWhitespace(c) ? '\u00A0' : c);
        }
        String value = escapeChars(sb.toString(), "\\%");
        value = escapeChars(value, "\\:'");
        return escapeChars(value, "\\'[],;");
    }

    /**
     * Puts a backslash before each character of text that appears in chars.
     */
    private static String escapeChars(String text, String chars) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (chars.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Fixed width 576 with the height from the bitmap's aspect, rounded up to an even number as
     * common encoders need; e.g. 1080x1920 gives "576:1024" and 576x1001 gives "576:1002". An
     * unknown size gives "576:-1", which lets the scaler keep the aspect.
     */
    public static String GetScaleRatio() {

        int mHeight = -1;
        if (bitmapWidth != 0 && bitmapHeight != 0) {
            mHeight = (bitmapHeight * 576) / bitmapWidth;
            if (mHeight % 2 != 0) mHeight += 1;
        }


        LogUtil.w("GetScaleRatio()", "bitmapWidth : " + bitmapWidth +
                "\nbitmapHeight : " + bitmapHeight + "\t==> Scale : " +
                "576:" + mHeight);
        return "576:" + mHeight;
    }
}
