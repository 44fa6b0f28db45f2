/*
 * Inflates three child views into one frame and shows exactly one of them at a time. setState
 * switches between them and remembers the state that getState returns.
 */
package com.talsatra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.happy.vision.R;

/**
 * The footer of a paged list: loading the next page, a network error with a reload button
 * (R.id.reload_btn), or the end of the list.
 */
public class LoadingFooter extends FrameLayout {
    public enum State {
        Loading, NetWorkError, TheEnd
    }

    private State state;
    private final View loadingView;
    private final View networkErrorView;
    private final View theEndView;

    public LoadingFooter(Context context) {
        super(context);
        // The footer spans the list's full width and is only as tall as its content.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With attachToRoot true the three views become children of this frame, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_loading_footer, this, true);
        loadingView = findViewById(R.id.loading_footer_loading);
        networkErrorView = findViewById(R.id.loading_footer_network_error);
        theEndView = findViewById(R.id.loading_footer_the_end);
        // A new footer starts out showing the loading view.
        setState(State.Loading);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        // Hidden views are GONE, not INVISIBLE, so they take no space in the footer.
        loadingView.setVisibility(state == State.Loading ? VISIBLE : GONE);
        networkErrorView.setVisibility(state == State.NetWorkError ? VISIBLE : GONE);
        theEndView.setVisibility(state == State.TheEnd ? VISIBLE : GONE);
    }
}
