package com.talsatra.interfaces;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.view.DisableRecyclerView;

import unnamed.PageFragment;
import unnamed.Presenter;
import unnamed.VideoDataSource;

/**
 * A pager page listing videos. onCreateView creates the presenters (initPresenters) and starts them
 * before the subclass's body, which builds the list on videoLoader; they are destroyed with the view.
 * onEmptyHook runs once the view is made while the list is still empty.
 */
public abstract class AbsPlayVideoListFragment extends PageFragment {
    protected DisableRecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected VideoDataSource videoLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initPresenters();
        for (Presenter presenter : getPresenters()) {
            presenter.onCreate();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (videoLoader == null || videoLoader.isEmpty()) {
            onEmptyHook();
        }
    }

    @Override
    public void onDestroyView() {
        for (Presenter presenter : getPresenters()) {
            presenter.onDestroy();
        }
        super.onDestroyView();
    }

    protected View inflateContent(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected abstract int getLayoutId();

    public abstract void onEmptyHook();

    protected abstract Presenter[] getPresenters();

    protected abstract void initPresenters();
}
