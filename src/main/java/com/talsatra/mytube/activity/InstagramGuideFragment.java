/*
 * Shows a static guide screen by inflating one fixed layout, with no listeners, state or data
 * loading.
 */
package com.talsatra.mytube.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.happy.vision.R;

public class InstagramGuideFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_instagram_guide, container, false);
    }
}
