/*
 * Static helpers that build Intents for the sign-in, camera, follow list, user profile and
 * tag/sound screens and start them from the given Activity or Context. Most only copy their
 * arguments into named extras, so the receiving screens must read the same keys.
 * openCameraBySongID downloads a song with PRDownloader behind a progress dialog, then opens the
 * camera in add-sound mode. It uses the static downloadId, shared by all calls, to decide whether
 * to skip, resume or start a download.
 */
package com.rallenia.bemixapp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.BeautyCameraActivity;
import com.rallenia.bemixapp.activity.FollowAndFollowingListActivity;
import com.rallenia.bemixapp.activity.OtherUserProfileActivity;
import com.rallenia.bemixapp.activity.SignInActivity;
import com.rallenia.bemixapp.activity.TagSoundActivity;
import com.rallenia.bemixapp.activity.TagSoundDetailsActivity;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.VideoFeed;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.util.ArrayList;

public class NavigationsUtil {
    /**
     * ID of the latest song download; it is 0 before the first download and after an error, and
     * every openCameraBySongID call checks its status.
     */
    private static int downloadId = 0;

    /**
     * Same as passing isFromPostVideo false to the other overload.
     */
    public static void openSignInActivity(Activity activity) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("isFromPostVideo", false);
        activity.startActivity(intent);
    }

    public static void openSignInActivity(Activity activity, boolean isFromPostVideo) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("isFromPostVideo", isFromPostVideo);
        activity.startActivity(intent);
    }

    /**
     * Menu entry passes empty fromKey and fromValue; the isFrom string resource tells
     * BeautyCameraActivity which entry point was used.
     */
    public static void openCameraByMenu(Context context) {
        Intent intent = new Intent(context, BeautyCameraActivity.class);
        intent.putExtra("isFrom", context.getString(R.string.isFromCamera));
        intent.putExtra("fromKey", "");
        intent.putExtra("fromValue", "");
        context.startActivity(intent);
    }

    /**
     * GlobalData.songName is overwritten before any status check, so even a call that is skipped
     * because a download is running replaces it.
     */
    public static void openCameraBySongID(final Activity context, final String url, final String fromKey, String songName) {
        GlobalData.songName = songName;
        final String destPath = FileUtils.getDownloadingMusicPath(context);
        // The download file name is derived from destPath through GlobalData.GetFileName.
        String fileName = GlobalData.GetFileName(destPath, true);
        // a running download is left alone
        if (Status.RUNNING != PRDownloader.getStatus(downloadId)) {
            // Resuming reuses the paused request, so this call's url and fromKey are not used and
            // no new dialog is shown.
            if (Status.PAUSED == PRDownloader.getStatus(downloadId)) {
                PRDownloader.resume(downloadId);
            } else {
                LogUtil.e("TAG", "Song Download URL==>" + url);
                // A progress dialog is shown only when a new download starts; both completion and
                // error hide it.
                final Dialog mDialog = GlobalData.ShowProgress(context);
                downloadId = PRDownloader.download(url, FileUtils.getTempHiddenDirectoryPath(context), fileName)
                        .build()
                        .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                            @Override
                            public void onStartOrResume() {
                            }
                        }).setOnPauseListener(new OnPauseListener() {
                            @Override
                            public void onPause() {
                            }
                        }).setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel() {
                            }
                        }).setOnProgressListener(new OnProgressListener() {
                            @Override
                            public void onProgress(final Progress progress) {
                                // Progress callbacks are moved to the UI thread before the dialog
                                // is updated.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Integer percent, e.g. 2500000 of 5000000 bytes gives
                                        // 250000000 / 5000000 = 50.
                                        long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                        LogUtil.w("DownloadVideo", "Percent : " + progressPercent + "%");
                                        GlobalData.SetProgress((int) progressPercent);
                                    }
                                });
                            }
                        })
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                GlobalData.HideDialog(mDialog);
                                LogUtil.e("DownloadVideo", "Download Complete Successfully");
                                File file = new File(destPath);
                                // The camera opens only if the file at destPath exists and is
                                // non-empty; otherwise the dialog just closes with no message.
                                if (file.exists() && file.length() > 0) {
                                    Intent intent = new Intent(context, BeautyCameraActivity.class);
                                    intent.putExtra("isFrom", context.getString(R.string.isFromAddSound));
                                    intent.putExtra("fromKey", fromKey);
                                    // The local song path travels as fromValue, with the caller's
                                    // fromKey alongside it.
                                    intent.putExtra("fromValue", destPath);
                                    context.startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                GlobalData.HideDialog(mDialog);
                                // Resets the ID so that the next call starts a new download.
                                downloadId = 0;
                                Toast.makeText(context, "Song downloading fail",
                                        Toast.LENGTH_SHORT).show();
                                LogUtil.w("DownloadVideo", "Download Video Error : " + error + "\t" + url);
                                // Any partial file at destPath is deleted so that a later attempt
                                // starts clean.
                                File mFile = new File(destPath);
                                Log.v("DownloadVideo", "mFile PAth : " + mFile.getAbsolutePath());
                                if (mFile.exists()) {
                                    boolean deleted = mFile.delete();
                                    Log.v("DownloadVideo", "deleted: " + deleted);
                                }
                            }
                        });
            }
        }
    }

    /**
     * The hashtag travels as fromValue with an empty fromKey.
     */
    public static void openCameraByHashTag(Context context, String hashTag) {
        Intent intent = new Intent(context, BeautyCameraActivity.class);
        intent.putExtra("isFrom", context.getString(R.string.isFromHashTag));
        intent.putExtra("fromKey", "");
        intent.putExtra("fromValue", hashTag);
        context.startActivity(intent);
    }

    public static void openFollowFollowingActiivty(Context mContext, String userId, boolean isLoginUser, String title) {
        LogUtil.e("NAVIGATION", "onCreate: USER Id==>" + userId);
        Intent intent = new Intent(mContext, FollowAndFollowingListActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("isLoginUser", isLoginUser);
        intent.putExtra("title", title);
        mContext.startActivity(intent);
    }

    public static void openAnotherUserProfile(Activity mContext, String userId, int mClickPosition) {
        TinyDB tinyDB = new TinyDB(mContext);
        Intent intent = new Intent(mContext, OtherUserProfileActivity.class);
        intent.putExtra("mUserId", userId);
        intent.putExtra("mClickPosition", mClickPosition);
        // isLoginUser is true only when someone is logged in and the stored user_id equals the
        // requested userId.
        if (tinyDB.getBoolean("is_login") && tinyDB.getString("user_id").equals(userId)) {
            intent.putExtra("isLoginUser", true);
        } else {
            intent.putExtra("isLoginUser", false);
        }
        // Request code 562 is what the calling activity's onActivityResult must match.
        mContext.startActivityForResult(intent, 562);
    }

    public static void openTagSoundActiivty(Activity mActivity, String mSongIdnTag, boolean isTag, Sound mSound) {
        Intent i = new Intent(mActivity, TagSoundActivity.class);
        i.putExtra("mSongIdnTag", mSongIdnTag);
        i.putExtra("isTag", isTag);
        // Putting a Sound as an extra requires Sound to be Parcelable or Serializable.
        i.putExtra("mSound", mSound);
        mActivity.startActivity(i);
    }

    public static void openTagSoundDetailActiivty(Context mContext, ArrayList<VideoFeed> allItem, int position, int indexPageUploaded, int totalPageUploaded, int from, String dip, String userId) {
        Intent intent = new Intent(mContext, TagSoundDetailsActivity.class);
        // A copy of the feed list is put in the Intent, so the extra is independent of later
        // changes to the caller's list.
        intent.putExtra("mTagSoundList", new ArrayList<>(allItem));
        intent.putExtra("mPosition", position);
        intent.putExtra("indexPageUploaded", indexPageUploaded);
        intent.putExtra("TOTAL_PAGE_UPLOADED", totalPageUploaded);
        intent.putExtra("From", from);
        // The dip argument travels under the "mSongIdnTag" key, and the total page count under
        // "TOTAL_PAGE_UPLOADED".
        intent.putExtra("mSongIdnTag", dip);
        intent.putExtra("userId", userId);
        mContext.startActivity(intent);
    }
}
