// Stands in for OnVideoSelectListener of the app's Matisse fork (com.zhihu.matisse.listener): told the
// picked media while the picker is still open.
package com.zhihu.matisse.listener;

import android.net.Uri;

import java.util.List;

public interface OnVideoSelectListener {

    void onSelected(List<Uri> uriList, List<String> pathList);
}
