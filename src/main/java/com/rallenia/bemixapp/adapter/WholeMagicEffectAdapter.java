/*
 * Shows a list of magic effects as RecyclerView rows, each with a name, a thumbnail and, when the
 * effect isn't stored locally, a download control. A click on that control resumes a paused
 * PRDownloader task or starts a new zip download, but new downloads start only while fewer than
 * two are counted as active. When a download completes, UnZipAsync extracts the zip in the
 * background. updatedMagicEffectInList then checks the extracted folder, marks the model as
 * available offline, gives it a RoseRendor and notifies the download listener. Holding a row for
 * 300 ms selects its effect, and releasing or cancelling the touch deselects it.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.interfaces.EffectDownloadInterface;
import com.rallenia.bemixapp.interfaces.ItemfilterclickInterface;
import com.rallenia.bemixapp.model.RenderModel;
import com.rallenia.bemixapp.render.particle.RoseRendor;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.util.ArrayList;

public class WholeMagicEffectAdapter extends RecyclerView.Adapter<WholeMagicEffectAdapter.MyViewHolder> {

    /**
     * Replaced by the constructor's list. Download callbacks change its models in place and look
     * them up by adapter position, so the list's order must not change while downloads run.
     */
    private ArrayList<RenderModel> mFilterList = new ArrayList<>();
    private Context mContext;
    private ItemfilterclickInterface itemfilterclickInterface;

    /**
     * Created on the thread that builds the adapter. It only delays the hold-to-select runnable.
     */
    private Handler mHandler = new Handler();

    private EffectDownloadInterface onEffctDownloadListener;

    /**
     * Incremented when a download starts or resumes, and decremented on error or after the unzip
     * check, never below zero. New downloads are refused once it reaches 2.
     */
    private int currentDownloading = 0;
    /**
     * Stores each installed effect's version under a key built from the effect name.
     */
    private TinyDB tinyDB;

    public WholeMagicEffectAdapter(Context mContext, ArrayList<RenderModel> mFilterList, ItemfilterclickInterface itemfilterclickInterface, EffectDownloadInterface eff) {
        this.mContext = mContext;
        this.mFilterList = mFilterList;
        this.itemfilterclickInterface = itemfilterclickInterface;
        this.onEffctDownloadListener = eff;
        this.tinyDB = new TinyDB(mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_normal_filter, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        myViewHolder.tv_effct_name.setText(mFilterList.get(position).getName());
        // The thumbnail comes from a local file with disk caching turned off, so every bind reads
        // the file again. r_banner is shown if that load fails.
        Glide.with(mContext)
                .load(new File(mFilterList.get(position).getResPath()))
                .error(R.drawable.r_banner)
                .override(90, 90)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(myViewHolder.img_effct);

        // Visibility is set on every bind, so a recycled row matches its model: hidden when
        // offline, a progress view while isDownloadRunning, otherwise the download icon.
        if (mFilterList.get(position).isOfflineAvl()) {
            myViewHolder.ll_download.setVisibility(View.GONE);

        } else {
            myViewHolder.ll_download.setVisibility(View.VISIBLE);
            if (mFilterList.get(position).isDownloadRunning()) {
                myViewHolder.iv_download.setVisibility(View.GONE);
                myViewHolder.rl_progress.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.rl_progress.setVisibility(View.GONE);
                myViewHolder.iv_download.setVisibility(View.VISIBLE);
            }
        }

        // The listener captures this bind's position and holder, and progress callbacks later
        // update that holder directly.
        myViewHolder.ll_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.isMoreDownloadMagic = true;
                // The status of the stored download id decides the branch. A running task is left
                // alone, a paused one is resumed, and any other status falls through to a new
                // download.
                final int id = mFilterList.get(position).getDownloadId();
                if (Status.RUNNING == PRDownloader.getStatus(id)) {
                    // already downloading, nothing to do
                } else if (Status.PAUSED == PRDownloader.getStatus(id)) {
                    PRDownloader.resume(id);
                } else {
                    // Example: with two downloads counted, a third click only shows the toast.
                    if (currentDownloading < 2) {
                        final RenderModel renderModel = mFilterList.get(position);
                        String url = renderModel.getSourceZipPath();
                        String destDirPath = FileUtils.getDownloadZipPath(mContext);
                        String destFileName = renderModel.getName() + ".zip";
                        final String destinationPath = destDirPath + "/" + destFileName;
                        // Removes any leftover zip of the same name so the download writes a fresh
                        // file.
                        FileUtils.deleteFile(new File(destinationPath));
                        // The same key is used after unzip to record the installed version.
                        final String key = "magic_effect_version_" + renderModel.getName();

                        // The id returned here is saved in the model after building, so a later
                        // click on this row can query its status.
                        final int downloadId = PRDownloader.download(url, destDirPath, destFileName)
                                .build()
                                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                    @Override
                                    public void onStartOrResume() {
                                        mFilterList.get(position).setDownloadRunning(true);
                                        currentDownloading++;
                                        myViewHolder.iv_download.setVisibility(View.GONE);
                                        myViewHolder.rl_progress.setVisibility(View.VISIBLE);
                                    }
                                })
                                .setOnPauseListener(new OnPauseListener() {
                                    @Override
                                    public void onPause() {
                                        mFilterList.get(position).setDownloadRunning(false);
                                    }
                                })
                                .setOnCancelListener(new OnCancelListener() {
                                    @Override
                                    public void onCancel() {

                                    }
                                })
                                .setOnProgressListener(new OnProgressListener() {
                                    @Override
                                    public void onProgress(Progress progress) {
                                        // Integer percentage: 512 of 2048 bytes gives 512*100/2048
                                        // = 25.
                                        long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                        int progressInt = (int) progressPercent;
                                        myViewHolder.progress.setProgress(progressInt);
                                        myViewHolder.txtProgress.setText("" + progressInt + "%");
                                    }
                                })
                                .start(new OnDownloadListener() {
                                    @Override
                                    public void onDownloadComplete() {
                                        LogUtil.e("TAG", "downloadComplete........destinationPath==>" + destinationPath + "\t dest==>" + renderModel.getDirectoryPath());
                                        // Runs on THREAD_POOL_EXECUTOR so extraction can run
                                        // alongside other AsyncTasks instead of queuing on the
                                        // serial default executor.
                                        new UnZipAsync(position, destinationPath, key, renderModel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }

                                    @Override
                                    public void onError(Error error) {
                                        // On failure the running flag is cleared, the counter is
                                        // released and the download icon is restored so the user
                                        // can retry.
                                        mFilterList.get(position).setDownloadRunning(false);
                                        if (currentDownloading > 0) {
                                            currentDownloading--;
                                        }
                                        myViewHolder.rl_progress.setVisibility(View.GONE);
                                        myViewHolder.iv_download.setVisibility(View.VISIBLE);
                                    }

                                });

                        // Saving the id lets the click handler find this task again through
                        // PRDownloader.getStatus.
                        mFilterList.get(position).setDownloadId(downloadId);

                    } else {
                        Toast.makeText(mContext, "Wait until current downloading task complete.", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });


        myViewHolder.container.setOnTouchListener(new View.OnTouchListener() {
            private Runnable mRunnable;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Holding the item for 300 ms applies the effect until it is released
                        if (null != itemfilterclickInterface) {
                            mRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    itemfilterclickInterface.onEffectSelect(position, mFilterList.get(position).getFilterRender());
                                    myViewHolder.container.setBackground(mContext.getResources().getDrawable(R.drawable.border_radius_touch));
                                }
                            };

                            // If the finger lifts before 300 ms, deselectEffect removes this
                            // runnable, so onEffectSelect never fires. oneffctDeselect is still
                            // called in that case.
                            mHandler.postDelayed(mRunnable, 300);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        deselectEffect();
                        break;
                    case MotionEvent.ACTION_UP:
                        deselectEffect();
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps UP and CANCEL coming to this listener after DOWN.
                return true;
            }

            // Cancels a pending hold, tells the listener the effect is released and resets the
            // row's background to light_black.
            private void deselectEffect() {
                if (null != itemfilterclickInterface) {
                    mHandler.removeCallbacks(mRunnable);
                    itemfilterclickInterface.oneffctDeselect(position, mFilterList.get(position).getFilterRender());
                    myViewHolder.container.setBackgroundColor(mContext.getResources().getColor(R.color.light_black));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    /**
     * Looks up the row's views once per inflated layout so binds can reuse them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_effct, iv_download;
        public TextView tv_effct_name, txtProgress;
        public LinearLayout container, ll_download;
        public RelativeLayout rl_progress;
        public ProgressBar progress;

        public MyViewHolder(View view) {
            super(view);
            img_effct = (ImageView) view.findViewById(R.id.img_effct);
            iv_download = (ImageView) view.findViewById(R.id.iv_download);
            tv_effct_name = (TextView) view.findViewById(R.id.tv_effct_name);
            txtProgress = (TextView) view.findViewById(R.id.txtProgress);
            container = (LinearLayout) view.findViewById(R.id.container);
            ll_download = (LinearLayout) view.findViewById(R.id.ll_download);
            rl_progress = (RelativeLayout) view.findViewById(R.id.rl_progress);
            progress = (ProgressBar) view.findViewById(R.id.progress);

        }
    }

    /**
     * Extracts a downloaded zip off the main thread. onPostExecute then finishes the install on
     * the main thread for the same position.
     */
    class UnZipAsync extends AsyncTask<String, String, String> {
        private int position;
        private String destinationPath = "";
        private RenderModel renderModel;
        private String key;

        UnZipAsync(int position, String destinationPath, String key, RenderModel rModel) {
            this.position = position;
            this.destinationPath = destinationPath;
            this.renderModel = rModel;
            this.key = key;
        }

        @Override
        protected String doInBackground(String... strings) {
            ZipArchive zipArchive = new ZipArchive();
            String pwd = GlobalData.getPwd();
            // Extracts the zip into the model's directory, using the password returned by
            // GlobalData.getPwd.
            zipArchive.unzip(destinationPath, renderModel.getDirectoryPath(), pwd);
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LogUtil.e("TAG", "UnZipComplete........destinationPath==>" + destinationPath + "\t dest==>" + renderModel.getDirectoryPath());
            // Clears the running flag and deletes the zip whether or not the extraction produced a
            // usable effect.
            mFilterList.get(position).setDownloadRunning(false);
            FileUtils.deleteFile(new File(destinationPath));

            updatedMagicEffectInList(position, renderModel.getDirectoryPath());
            // The version is saved only when the folder check marked the model offline, so a
            // failed extraction stores no version under the key.
            if (mFilterList.get(position).isOfflineAvl()) {
                tinyDB.putInt(key, renderModel.getEffectVersion());
            }
            // Rebinding the row switches it from progress to the offline or download state.
            notifyItemChanged(position);
        }
    }

    /**
     * Treats the effect as installed when the saved directory holds an image file and a
     * subdirectory with more than five entries. Example: preview.png plus a frames folder of 20
     * files qualifies, but a frames folder of 5 files does not. If several entries match, the last
     * one in listFiles order wins.
     */
    private void updatedMagicEffectInList(int pos, String savedDirectoryPath) {
        boolean isEffectAvl = false;
        String magicImgPath = "";
        String imgMagicFolder = "";
        File folder = new File(savedDirectoryPath);
        if (folder.isDirectory()) {
            File[] listOfFiles = folder.listFiles();
            for (int j = 0; j < listOfFiles.length; j++) {
                if (FileUtils.isImageFile(listOfFiles[j].getPath())) {
                    magicImgPath = listOfFiles[j].getPath();
                } else if (listOfFiles[j].isDirectory() && listOfFiles[j].listFiles().length > 5) {
                    imgMagicFolder = listOfFiles[j].getPath();
                }
            }
            // Both paths must have been found before their existence and non-zero length are
            // checked.
            if (!magicImgPath.equals("") && !imgMagicFolder.equals("")) {
                boolean isImageFileAvailable = false;
                if (new File(magicImgPath).exists() && new File(magicImgPath).length() > 0) {
                    isImageFileAvailable = true;
                }
                boolean isMagicFolderAvailable = false;
                if (new File(imgMagicFolder).exists() && (new File(imgMagicFolder).length() > 0)) {
                    isMagicFolderAvailable = true;
                }
                if (isImageFileAvailable && isMagicFolderAvailable) {
                    isEffectAvl = true;
                }

            }
        }

        // Every completed extraction frees a download slot here, whether the effect turned out to
        // be usable or not.
        if (currentDownloading > 0) {
            currentDownloading--;
        }
        if (isEffectAvl) {
            File mFolder = new File(imgMagicFolder);
            RenderModel rModel = mFilterList.get(pos);
            rModel.setOfflineAvl(true);
            rModel.setFilterRender(new RoseRendor(mContext, "file://" + mFolder.getParentFile().getPath() + "/", 10, mFolder.getName()));
            mFilterList.set(pos, rModel);
            notifyItemChanged(pos);
            if (onEffctDownloadListener != null) {
                // The listener is called only after the model has its renderer and offline flag,
                // and only when the check succeeded.
                onEffctDownloadListener.onDownLoadEffect(pos, rModel);
            }
        }
    }
}
