/*
 * Shows a three-column grid of site tiles and opens the site the user taps. The tile list is built
 * once: fixed sites, then one tile per site held by PluginStore, then two action tiles that must
 * stay last (add plugin, then edit/delete plugins). The fragment listens to PluginStore from
 * onCreate to onDestroy and inserts each new plugin site just before the action tiles. SiteAdapter
 * renders that same list object and reads the fragment's editMode flag, so a change to either
 * shows on the next notifyDataSetChanged. A tap logs an "EnterSite" analytics event with the tile
 * name and opens the site in MainActivity's browser, or opens InstagramActivity for the Instagram
 * tile.
 */
package com.talsatra.mytube.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.clans.fab.FloatingActionButton;
import com.happy.vision.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.PluginStore;
import unnamed.SiteEntry;
import unnamed.SiteInfo;
import unnamed.SpaceItemDecoration;

public class HomeFragment extends Fragment implements View.OnClickListener, PluginStore.Listener {

    private RecyclerView contentList;

    /**
     * SiteAdapter keeps a reference to this list, not a copy, so adds and removes here drive the
     * grid; its last two entries are always the action tiles.
     */
    public List<SiteEntry> sites = new ArrayList<>();

    private FloatingActionButton giftButton;

    private SiteAdapter siteAdapter;

    private GridLayoutManager gridLayoutManager;

    /**
     * Static, so one flag covers every HomeFragment instance; while it is true, startGiftAnimation
     * does nothing.
     */
    private static boolean animationDisabled = false;

    /**
     * Changed only through SiteAdapter.setEditMode; while true, plugin tiles show a delete button
     * and the second action tile shows the edit_complete label.
     */
    private boolean editMode = false;

    /**
     * Display order is the order of the add calls below, not the order of the declarations. Fixed
     * entries are plain SiteEntry objects, so onBindViewHolder draws them in its last branch with
     * a resource icon. The Instagram entry has an empty URL because tapping it opens
     * InstagramActivity instead of the browser.
     */
    private void initSites() {
        SiteEntry youtube = new SiteEntry("Youtube", R.drawable.youtube, Color.parseColor("#e32c26"), "https://m.youtube.com/", getResources().getColor(R.color.white));
        SiteEntry dailymotion = new SiteEntry("DailyMotion", R.drawable.dailymotion, Color.parseColor("#0064dc"), "https://m.dailymotion.com/", getResources().getColor(R.color.white));
        SiteEntry facebook = new SiteEntry("Facebook", R.drawable.facebook, Color.parseColor("#3a5897"), "http://m.facebook.com/", getResources().getColor(R.color.white));
        SiteEntry instagram = new SiteEntry("Instagram", R.drawable.instagram, Color.parseColor("#feb853"), "", getResources().getColor(R.color.white));
        SiteEntry vine = new SiteEntry("Vine", R.drawable.vine, Color.parseColor("#00cf9b"), "https://vine.co", getResources().getColor(R.color.white));
        SiteEntry vimeo = new SiteEntry("Vimeo", R.drawable.vimeo, Color.parseColor("#1ab7ea"), "https://vimeo.com/", getResources().getColor(R.color.white));
        SiteEntry imdb = new SiteEntry("IMDB", R.drawable.imdb, Color.parseColor("#edbc24"), "https://m.imdb.com/trailers", getResources().getColor(R.color.white));
        SiteEntry vk = new SiteEntry("VK", R.drawable.vk, Color.parseColor("#4c75a3"), "https://m.vk.com/", getResources().getColor(R.color.white));
        SiteEntry vid = new SiteEntry("Vid", R.drawable.vid, getResources().getColor(R.color.color_video_grey), "https://vid.me/", getResources().getColor(R.color.white));
        SiteEntry goplay = new SiteEntry("GoPlay", R.drawable.goplay, Color.parseColor("#0064dc"), "http://www.goplay.com", getResources().getColor(R.color.white));
        SiteEntry metart = new SiteEntry("Metart", R.drawable.metart, getResources().getColor(R.color.grey), "https://www.metart.com/", getResources().getColor(R.color.white));
        SiteEntry liveleak = new SiteEntry("LiveLeak", R.drawable.liveleak, Color.parseColor("#8f0204"), "http://m.liveleak.com/", getResources().getColor(R.color.white));
        SiteEntry viki = new SiteEntry("Viki", R.drawable.viki_launcher, Color.parseColor("#49a4e3"), "https://www.viki.com/", getResources().getColor(R.color.white));
        SiteEntry eightDrama = new SiteEntry("8drama", R.drawable.viki_launcher, Color.parseColor("#49a4e3"), "http://8drama.com/", getResources().getColor(R.color.white));

        sites.add(youtube);
        sites.add(dailymotion);
        sites.add(facebook);
        sites.add(instagram);
        sites.add(imdb);
        sites.add(vk);
        sites.add(vimeo);
        sites.add(vid);
        sites.add(goplay);
        sites.add(metart);
        sites.add(liveleak);
        sites.add(vine);
        sites.add(viki);

        // Plugin sites go after the fixed tiles and before the action tiles; each one is wrapped
        // as a SiteEntry.Site, whose icon is loaded from its URL.
        for (SiteInfo info : PluginStore.sites) {
            sites.add(new SiteEntry.Site(info));
        }

        // 1: add plugin tile, 2: edit/delete plugins tile
        sites.add(new SiteEntry.Action(1));
        sites.add(new SiteEntry.Action(2));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the list only when it is empty, so a second onCreate on the same instance does not
        // append another copy of every tile.
        if (sites.isEmpty()) {
            initSites();
        }
        // Paired with removeListener in onDestroy so that PluginStore stops calling onSiteAdded
        // once the fragment is destroyed.
        PluginStore.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PluginStore.removeListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        contentList = (RecyclerView) rootView.findViewById(R.id.content_rv);
        // Three columns; onBindViewHolder sizes plugin icons from the same count (screen width /
        // 3).
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        contentList.addItemDecoration(new SpaceItemDecoration(5));
        contentList.setLayoutManager(gridLayoutManager);
        siteAdapter = new SiteAdapter(sites);
        giftButton = (FloatingActionButton) rootView.findViewById(R.id.gift_btn);
        giftButton.setOnClickListener(this);
        contentList.setNestedScrollingEnabled(false);
        contentList.setAdapter(siteAdapter);
        return rootView;
    }

    /**
     * Plays download_btn_anim on the gift button, and setFillAfter keeps the button in the
     * animation's end state. giftButton is assigned in onCreateView, so that must have run first,
     * and an attached activity is needed to load the animation.
     */
    public void startGiftAnimation() {
        if (!animationDisabled && getActivity() != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.download_btn_anim);
            anim.reset();
            anim.setFillAfter(true);
            giftButton.startAnimation(anim);
        }
    }

    /**
     * Returns true when the call was consumed by leaving edit mode; when not editing it changes
     * nothing and returns false.
     */
    public boolean exitEditMode() {
        boolean handled = false;
        if (editMode) {
            siteAdapter.setEditMode(false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onSiteAdded(SiteInfo info) {
        SiteEntry.Site site = new SiteEntry.Site(info);
        // The new tile goes just before the two action tiles. With 13 fixed tiles, no plugins and
        // the 2 actions, size is 15, so the tile lands at index 13 and the actions move to 14 and
        // 15.
        int position = sites.size() - 2;
        sites.add(position, site);
        // The list is changed on the calling thread, but the adapter refresh is posted to the UI
        // thread, where RecyclerView must be notified.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                siteAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gift_btn:
                onGiftClick();
                break;
        }
    }

    private void onGiftClick() {
    }


    /**
     * Binds the shared tile list into item_site cells; the concrete class of each entry (Divider,
     * Site, Action or plain SiteEntry) decides how the cell is drawn and what a tap does.
     */
    class SiteAdapter extends RecyclerView.Adapter {

        private List<SiteEntry> sites = null;

        public SiteAdapter(List<SiteEntry> sites) {
            this.sites = sites;

        }

        /**
         * Writes the fragment's editMode, not adapter state, then rebinds every cell so the delete
         * buttons and the action tile label follow the new mode.
         */
        public void setEditMode(boolean editMode) {
            HomeFragment.this.editMode = editMode;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an id changes whenever a tile is inserted or removed
            // before it.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site, null);
            return new SiteViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SiteViewHolder viewHolder = (SiteViewHolder) holder;
            viewHolder.setIsRecyclable(false);
            final SiteEntry item = sites.get(position);
            // Divider entries are not bound at all and show the layout as inflated.
            if (item instanceof SiteEntry.Divider) {
            } else if (item instanceof SiteEntry.Site) {
                final SiteEntry.Site site = (SiteEntry.Site) item;
                viewHolder.nameView.setText(site.site.name);
                viewHolder.nameView.setTextColor(item.textColor);
                // Half of one column's width: with a 1080 px app width, 1080 / 3 / 2 = 180 px
                // square.
                int iconSizePx = AppUtils.getScreenWidthOfApp() / 3 / 2;

                ImageLoader.with(getContext())
                        .load(site.site.url)
                        .asBitmap()
                        .override(iconSizePx, iconSizePx)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.iconView);
                // Tags the icon view with the URL loaded into it, under the imageloader_uri key.
                viewHolder.iconView.setTag(R.id.imageloader_uri, site.site.url);
                viewHolder.rootLayout.setBackgroundColor(site.backgroundColor);

                viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> map = new HashMap<>();
                        map.put("name", site.site.name);
                        MobclickAgent.onEvent(getContext(), "EnterSite", map);
                        MainActivity activity = (MainActivity) getActivity();
                        // item and site are the same entry here. The host is cast to MainActivity,
                        // so the fragment must live in a MainActivity or the cast throws.
                        activity.openBrowser(item.url);
                    }
                });

                viewHolder.adView.setVisibility(View.GONE);

                // The delete button is only made visible in this branch. Deleting removes the site
                // from PluginStore by name and drops the entry at the position captured when the
                // cell was bound, then rebinds every cell so the remaining positions are
                // recomputed.
                if (editMode) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PluginStore.removeSite(site.site.name);
                            HomeFragment.this.sites.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                }
            } else if (item instanceof SiteEntry.Action) {
                SiteEntry.Action action = (SiteEntry.Action) item;
                // Type 1 is the add-plugin tile; any other type is treated as the edit/delete
                // toggle, whose label and click target switch with editMode.
                if (1 == action.type) {
                    viewHolder.iconView.setBackgroundResource(R.drawable.plugin_add);
                    viewHolder.nameView.setText(R.string.add_plugin);
                    viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PluginListActivity.start(getActivity());
                        }
                    });
                } else {
                    if (editMode) {
                        viewHolder.iconView.setBackgroundResource(R.drawable.plugin_reduce);
                        viewHolder.nameView.setText(R.string.edit_complete);
                        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setEditMode(false);
                            }
                        });
                    } else {
                        viewHolder.iconView.setBackgroundResource(R.drawable.plugin_reduce);
                        viewHolder.nameView.setText(R.string.del_plugin);
                        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setEditMode(true);
                            }
                        });
                    }
                }
                viewHolder.rootLayout.setBackgroundColor(item.backgroundColor);
            } else {
                // Fixed built-in tiles take their icon from a drawable resource and their colors
                // and title from the entry.
                viewHolder.iconView.setBackgroundResource(item.iconRes);
                viewHolder.nameView.setText(item.title);
                viewHolder.nameView.setTextColor(item.textColor);
                viewHolder.rootLayout.setBackgroundColor(item.backgroundColor);
                viewHolder.iconView.setTag(R.id.imageloader_uri, item.iconRes);
                viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exact, case-sensitive title match: only the tile titled "Instagram"
                        // opens InstagramActivity, and every other fixed tile opens its URL
                        // through MainActivity.
                        if (!TextUtils.isEmpty(item.title) && TextUtils.equals("Instagram", item.title)) {
                            InstagramActivity.start(getContext());
                        } else {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.openBrowser(item.url);
                        }

                        Map<String, String> map = new HashMap<>();
                        map.put("name", item.title);
                        MobclickAgent.onEvent(getContext(), "EnterSite", map);
                    }
                });
                viewHolder.adView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return sites.size();
        }
    }

    /**
     * Holds the views of one item_site cell; adView is hidden for every bound site tile.
     */
    class SiteViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public TextView nameView;
        public ImageView iconView;
        public ImageView adView;
        public ImageButton deleteButton;

        public SiteViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_rl);
            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
            adView = (ImageView) itemView.findViewById(R.id.ad_iv);
            deleteButton = (ImageButton) itemView.findViewById(R.id.del_iv);
        }
    }
}
