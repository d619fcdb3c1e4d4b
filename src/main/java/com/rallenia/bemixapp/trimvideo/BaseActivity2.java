package com.rallenia.bemixapp.trimvideo;

import android.os.Bundle;

import com.rallenia.bemixapp.activity.BaseActivity;

import butterknife.ButterKnife;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * BaseActivity with its layout given by getLayoutId, bound by ButterKnife before init() and
 * initView() run. Work handed to subscribe() is disposed with the activity.
 */
public abstract class BaseActivity2 extends BaseActivity {

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    protected abstract int getLayoutId();

    protected abstract void init();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        init();
        initView();
    }

    public void subscribe(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        mCompositeDisposable.dispose();
        super.onDestroy();
    }
}
