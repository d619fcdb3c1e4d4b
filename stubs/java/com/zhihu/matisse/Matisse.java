// Stands in for the app's fork of Matisse (com.zhihu.matisse): the pick goes to the platform's content
// picker (ACTION_GET_CONTENT with the chosen mime type). Without a video listener its result comes back
// to the caller's onActivityResult under the given request code, where obtainPathResult reads the file
// paths; with one, a headless fragment takes the result and hands the Uris and paths to the listener.
// The grid options (size, orientation, thumbnails, engine, theme, counting) belong to Matisse's own
// picker screen, which the platform picker replaces.
package com.zhihu.matisse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.listener.OnVideoSelectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private static Context appContext;

    private final Activity activity;
    private Set<MimeType> mimeTypes;
    private int maxSelectable = 1;
    private OnVideoSelectListener videoSelectListener;

    private Matisse(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public Matisse choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public Matisse showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    public Matisse maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public Matisse countable(boolean countable) {
        return this;
    }

    public Matisse gridExpectedSize(int size) {
        return this;
    }

    public Matisse restrictOrientation(int orientation) {
        return this;
    }

    public Matisse thumbnailScale(float scale) {
        return this;
    }

    public Matisse imageEngine(PicassoEngine imageEngine) {
        return this;
    }

    public Matisse theme(int themeId) {
        return this;
    }

    public Matisse setSelectVideoListener(OnVideoSelectListener listener) {
        this.videoSelectListener = listener;
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes != null && mimeTypes.size() == 1 ? mimeTypes.iterator().next().type : "*/*");
        if (maxSelectable > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (videoSelectListener == null) {
            activity.startActivityForResult(intent, requestCode);
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.listener = videoSelectListener;
        activity.getFragmentManager().beginTransaction().add(fragment, "matisse").commit();
        activity.getFragmentManager().executePendingTransactions();
        fragment.startActivityForResult(intent, requestCode);
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** The file paths of the picked Uris: file:// paths, or the _data column of content:// ones. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            String path = null;
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else if (appContext != null) {
                Cursor cursor = appContext.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    public static class ResultFragment extends Fragment {

        OnVideoSelectListener listener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> paths = obtainPathResult(data);
            if (resultCode == Activity.RESULT_OK && listener != null && !paths.isEmpty()) {
                listener.onSelected(obtainResult(data), paths);
            }
        }
    }
}
