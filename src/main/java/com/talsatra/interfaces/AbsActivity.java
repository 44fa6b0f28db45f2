package com.talsatra.interfaces;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unnamed.Presenter;

/**
 * A screen with its layout and presenters: onCreate sets getLayoutId()'s layout and creates the
 * presenters (initPresenters) before the subclass's own onCreate body runs; the presenters follow
 * the screen's life.
 */
public abstract class AbsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initPresenters();
        for (Presenter presenter : getPresenters()) {
            presenter.onCreate();
        }
    }

    @Override
    protected void onDestroy() {
        for (Presenter presenter : getPresenters()) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected abstract Presenter[] getPresenters();

    protected abstract void initPresenters();
}
