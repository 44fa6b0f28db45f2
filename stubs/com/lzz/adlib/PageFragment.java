package com.lzz.adlib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.happy.vision.R;

import unnamed.AdListAdapter;

/**
 * Stand-in for the ad library's PageFragment (com.lzz.adlib): one page of the ad market, the ads of
 * the list at its position, shown through the app's AdListAdapter and its row layout.
 */
public class PageFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_ADS = "ads";

    public static PageFragment newInstance(int position, ADList ads) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putSerializable(ARG_ADS, ads);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int position = getArguments().getInt(ARG_POSITION);
        ADList ads = (ADList) getArguments().getSerializable(ARG_ADS);
        ListView list = new ListView(getActivity());
        list.setAdapter(new AdListAdapter(ads.mADInfos.get(position), R.layout.item_ad, getActivity()));
        return list;
    }
}
