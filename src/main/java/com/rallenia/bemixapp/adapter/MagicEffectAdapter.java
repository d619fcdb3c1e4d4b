/*
 * Shows RenderModel effects as thumbnails, letting the user pick one stored on the device or
 * download one that is not. A download click fetches the effect's zip with PRDownloader.
 * UnZipAsync extracts it with the password from GlobalData, and updatedMagicEffectInList checks
 * the extracted folder before marking the model offline, giving it a RoseRendor and telling the
 * EffectDownloadInterface. The models carry the state that onBindViewHolder reads back:
 * downloadRunning, downloadId and offlineAvl. currentDownloading is shared by all rows and gates
 * new downloads, while mSelectedPos marks the highlighted row reported through
 * ItemfilterclickInterface.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MagicEffectAdapter extends RecyclerView.Adapter<MagicEffectAdapter.MyViewHolder> {

    private Handler mHandler = new Handler();
    /**
     * -1 means no row is highlighted; the constructor's selectedPos can set one at the start.
     */
    private int mSelectedPos = -1;
    private ArrayList<RenderModel> mFilterList;
    private Context mContext;
    private ItemfilterclickInterface onMagicChangeListener;
    private EffectDownloadInterface onEffctDownloadListener;
    /**
     * Counts downloads as active from start or resume until pause, error or the end of unzipping.
     * A new download starts only while this is below 2.
     */
    private int currentDownloading = 0;
    /**
     * Holds the installed version of each effect under "magic_effect_version_" plus its name.
     */
    private TinyDB tinyDB;


    /**
     * Keeps the caller's list itself, and the adapter writes download and availability flags into
     * its models.
     */
    public MagicEffectAdapter(Context context, int selectedPos, ArrayList<RenderModel> renderlist, ItemfilterclickInterface onMagicChangeListener, EffectDownloadInterface onEffctDownloadListener) {
        mContext = context;
        mSelectedPos = selectedPos;
        mFilterList = renderlist;
        this.onMagicChangeListener = onMagicChangeListener;
        this.onEffctDownloadListener = onEffctDownloadListener;
        tinyDB = new TinyDB(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.img_fltr_lay_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The name is set, but this layout keeps it hidden.
        holder.tv_effct_name.setVisibility(View.GONE);
        holder.tv_effct_name.setText(mFilterList.get(position).getName());

        // Reads the thumbnail from the file at resPath and crops it to 90 by 90, showing
        // effect_bg_dft if it cannot be loaded. DiskCacheStrategy.NONE keeps Glide from writing it
        // to its disk cache.
        Glide.with(mContext)
                .load(new File(mFilterList.get(position).getResPath()))
                .error(R.drawable.effect_bg_dft)
                .override(90, 90)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.img_effct);

        // Both branches set a background because holders are recycled, so a row that was
        // highlighted must be reset.
        if (position == mSelectedPos) {
            holder.container.setBackground(mContext.getResources().getDrawable(R.drawable.circle_red_border));
        } else {
            holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.colorTranspProg));
        }
        // Every view is set here for the same reason. A stored effect hides the download control;
        // otherwise the spinner shows while its download runs and the download icon shows when it
        // does not.
        if (mFilterList.get(position).isOfflineAvl()) {
            holder.ll_download.setVisibility(View.GONE);
        } else {
            holder.ll_download.setVisibility(View.VISIBLE);
            if (mFilterList.get(position).isDownloadRunning()) {
                holder.iv_download.setVisibility(View.GONE);
                holder.rl_progress.setVisibility(View.VISIBLE);
            } else {
                holder.rl_progress.setVisibility(View.GONE);
                holder.iv_download.setVisibility(View.VISIBLE);
            }
        }

        holder.ll_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id saved on the model by an earlier click lets PRDownloader report that
                // download's state. Clicks while it is running are ignored.
                int downloadId = mFilterList.get(position).getDownloadId();

                if (Status.RUNNING != PRDownloader.getStatus(downloadId)) {
                    // A paused download resumes without checking the limit, and its
                    // start-or-resume listener counts it again.
                    if (Status.PAUSED == PRDownloader.getStatus(downloadId)) {
                        PRDownloader.resume(downloadId);
                    } else if (currentDownloading < 2) {
                        final RenderModel renderModel = mFilterList.get(position);
                        String url = renderModel.getSourceZipPath();
                        String destDirPath = FileUtils.getDownloadZipPath(mContext);
                        String destFileName = renderModel.getName() + ".zip";
                        final String destinationPath = destDirPath + "/" + destFileName;
                        // Removes any zip left at the same path before fetching a new one.
                        FileUtils.deleteFile(new File(destinationPath));

                        final String key = "magic_effect_version_" + renderModel.getName();

                        // start returns the new id, which is saved on the model below so the next
                        // click can query or resume this download.
                        downloadId = PRDownloader.download(url, destDirPath, destFileName)
                                .build()
                                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                    @Override
                                    public void onStartOrResume() {
                                        mFilterList.get(position).setDownloadRunning(true);
                                        // Counted on every start or resume. Pause and error take
                                        // it back, and so does updatedMagicEffectInList once
                                        // unzipping ends.
                                        currentDownloading++;
                                        holder.iv_download.setVisibility(View.GONE);
                                        holder.rl_progress.setVisibility(View.VISIBLE);
                                    }
                                })
                                .setOnPauseListener(new OnPauseListener() {
                                    @Override
                                    public void onPause() {
                                        // Clears the running flag so the next bind shows the
                                        // download icon, and frees the slot.
                                        mFilterList.get(position).setDownloadRunning(false);
                                        decreaseDwlCounter();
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
                                        // The percent uses integer division, so fractions are
                                        // truncated. For example, 2,500,000 of 10,000,000 bytes
                                        // gives 25 and "25%".
                                        long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                        int countedProgress = (int) progressPercent;
                                        holder.progress.setProgress(countedProgress);
                                        holder.txtProgress.setText(countedProgress + "%");
                                    }
                                })
                                .start(new OnDownloadListener() {
                                    @Override
                                    public void onDownloadComplete() {

                                        LogUtil.e("TAG", "downloadComplete........destinationPath==>" + destinationPath + "\t dest==>" + renderModel.getDirectoryPath());
                                        // The slot is not freed here and stays counted until
                                        // unzipping ends. The thread pool lets several extractions
                                        // run at once rather than one after another on AsyncTask's
                                        // default serial executor.
                                        new UnZipAsync(position, destinationPath, key, renderModel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }

                                    @Override
                                    public void onError(Error error) {
                                        // A failed download clears the flag and frees its slot.
                                        mFilterList.get(position).setDownloadRunning(false);
                                        decreaseDwlCounter();
                                    }
                                });
                        mFilterList.get(position).setDownloadId(downloadId);
                    } else {
                        Toast.makeText(mContext, "Wait until current downloading task complete.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only stored effects can be chosen, and the highlight moves only when a listener
                // is set. notifyDataSetChanged redraws both the old and the new selected rows.
                if (mFilterList.get(position).isOfflineAvl()) {
                    if (onMagicChangeListener != null) {
                        onMagicChangeListener.onfilterClick(position, mFilterList.get(position).getFilterRender());
                        mSelectedPos = position;
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Extracts one downloaded zip off the main thread, then finishes the row on the main thread.
     * It uses the position, zip path, version key and model captured when the download was
     * clicked.
     */
    class UnZipAsync extends AsyncTask<String, String, String> {
        private int position;
        private String destinationPath = "";
        private RenderModel renderModel;
        private String key;

        UnZipAsync(int position, String destinationPath, String key, RenderModel renderModel) {
            this.position = position;
            this.destinationPath = destinationPath;
            this.renderModel = renderModel;
            this.key = key;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Extraction happens only if every entry resolves inside the effect directory.
            // Otherwise nothing is written, but onPostExecute still runs and finds no effect
            // folder.
            if (entriesStayInDir(destinationPath, renderModel.getDirectoryPath())) {
                ZipArchive zipArchive = new ZipArchive();
                String pwd = GlobalData.getPwd();
                zipArchive.unzip(destinationPath, renderModel.getDirectoryPath(), pwd);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread. It records the model's version under key, clears the
            // running flag, deletes the zip and then checks what was extracted.
            tinyDB.putInt(key, renderModel.getEffectVersion());
            LogUtil.e("TAG", "UnZipComplete........destinationPath==>" + destinationPath + "\t dest==>" + renderModel.getDirectoryPath());
            mFilterList.get(position).setDownloadRunning(false);
            FileUtils.deleteFile(new File(destinationPath));
            updatedMagicEffectInList(position, renderModel.getDirectoryPath());
            notifyItemChanged(position);
        }
    }

    /**
     * Returns true when every entry name, joined to destDir and made canonical, lies under
     * destDir's canonical path. Appending the separator to both sides keeps a sibling such as
     * /d/effects2 from matching /d/effects. An entry ../a.png under /d/e resolves to /d/a.png and
     * fails. An unreadable zip or any other IOException gives false.
     */
    private boolean entriesStayInDir(String zipPath, String destDir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            String base = new File(destDir).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String target = new File(destDir, entries.nextElement().getName()).getCanonicalPath();
                if (!(target + File.separator).startsWith(base)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // The zip is closed in every case, and a failure to close is ignored so it cannot
            // change the result.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Marks the effect available only if the extracted directory holds a non-empty image file and
     * a sub-directory with more than 5 entries. Otherwise the row stays downloadable and the
     * listener is not called. The counter is decreased in both cases.
     */
    private void updatedMagicEffectInList(int position, String filePath) {
        File rootDir = new File(filePath);
        boolean isEffectListed = false;

        String thumbPath = "";
        String effctPath = "";
        // A missing path, or one that is not a directory, leaves isEffectListed false.
        if (rootDir.isDirectory()) {
            File[] subFiles = rootDir.listFiles();
            // When several entries qualify, the last image file and the last directory with more
            // than 5 entries in the listing win.
            for (int j = 0; j < subFiles.length; j++) {
                if (FileUtils.isImageFile(subFiles[j].getPath())) {
                    thumbPath = subFiles[j].getPath();
                } else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5) {
                    effctPath = subFiles[j].getPath();
                }
            }

            //Check downloaded thumb and folder contain should be > 0
            if (!thumbPath.equals("") && !effctPath.equals("")) {
                boolean isThumbAvl = false;
                boolean isFoldrAvl = false;
                if (new File(thumbPath).exists() && new File(thumbPath).length() > 0) {
                    isThumbAvl = true;
                }
                if (new File(effctPath).exists() && new File(effctPath).length() > 0) {
                    isFoldrAvl = true;
                }

                if (isThumbAvl && isFoldrAvl) {
                    isEffectListed = true;
                }
            }
        }

        // Frees the slot held since start or resume, whether or not the check passed.
        decreaseDwlCounter();
        if (isEffectListed) {
            File directory = new File(effctPath);
            RenderModel renderModel = mFilterList.get(position);
            renderModel.setOfflineAvl(true);
            renderModel.setFilterRender(new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName()));
            mFilterList.set(position, renderModel);
            notifyItemChanged(position);

            // The listener is told only after the model is updated, and it receives that same
            // model.
            if (onEffctDownloadListener != null) {
                onEffctDownloadListener.onDownLoadEffect(position, renderModel);
            }
        }
    }

    /**
     * Keeps the counter from dropping below zero, so a call made when nothing is counted has no
     * effect.
     */
    private void decreaseDwlCounter() {
        if (currentDownloading > 0) {
            currentDownloading--;
        }
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    /**
     * Clears the highlight and redraws every row.
     */
    public void removeSelectedPos() {
        mSelectedPos = -1;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row views of img_fltr_lay_item once per holder, so binding does not search for
     * them again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_effct, iv_download;
        public TextView tv_effct_name, txtProgress;
        public LinearLayout container, ll_download;
        public RelativeLayout rl_progress;
        public ProgressBar progress;

        public MyViewHolder(View v) {
            super(v);
            img_effct = (ImageView) v.findViewById(R.id.img_effct);
            iv_download = (ImageView) v.findViewById(R.id.iv_download);
            tv_effct_name = (TextView) v.findViewById(R.id.tv_effct_name);
            txtProgress = (TextView) v.findViewById(R.id.txtProgress);
            container = (LinearLayout) v.findViewById(R.id.container);
            ll_download = (LinearLayout) v.findViewById(R.id.ll_download);
            rl_progress = (RelativeLayout) v.findViewById(R.id.rl_progress);
            progress = (ProgressBar) v.findViewById(R.id.progress);
        }
    }
}
