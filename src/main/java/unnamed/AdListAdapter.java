package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.happy.vision.R;
import com.lzz.adlib.ADInfo;

import java.util.List;

public class AdListAdapter extends BaseAdapter implements ListAdapter {
	ImageView icon = null;
	TextView title = null;
	TextView description = null;
	private List<ADInfo> ads;
	private int layoutResId;
	private Context context;

	public AdListAdapter(List<ADInfo> ads, int layoutResId, Context context) {
		this.ads = ads;
		this.layoutResId = layoutResId;
		this.context = context;
	}

	/**
	 * The number of items in the list is the number of ads.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return ads.size();
	}

	/**
	 * Returns the ad at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return ads.get(position);
	}

	/**
	 * Use the list index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		DebugLog.logWithTag("adlib", "position = " + position);
		DebugLog.logWithTag("adlib", "position name = " + ads.get(position).title);
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context)
					.inflate(this.layoutResId, null);
			this.icon = (ImageView) convertView.findViewById(R.id.ad_icon);
			this.title = (TextView) convertView.findViewById(R.id.ad_title);
			this.description = (TextView) convertView
					.findViewById(R.id.ad_description);
			convertView.setTag(new AdViewHolder(this.icon, this.title,
					this.description));
		} else {
			AdViewHolder holder = (AdViewHolder) (convertView.getTag());
			this.icon = holder.icon;
			this.title = holder.title;
			this.description = holder.description;
		}

		ImageLoader.with(context).load(this.ads.get(position).icon)
				.into(this.icon);
		this.title.setText(this.ads.get(position).title);
		this.description.setText(this.ads.get(position).description);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(ads.get(position).tgurl);
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		return convertView;
	}

	/**
	 * An object contains references to the views we want to show in one row of
	 * the list.
	 * 
	 */
	public final class AdViewHolder {
		ImageView icon = null;
		TextView title = null;
		TextView description = null;

		public AdViewHolder(ImageView icon, TextView title,
				TextView description) {
			this.icon = icon;
			this.title = title;
			this.description = description;
		}
	}
}
