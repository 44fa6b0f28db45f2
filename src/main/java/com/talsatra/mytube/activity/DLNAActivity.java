/*
 * Searches the network for UPnP media renderers and sends the start url to the chosen one.
 * onCreate makes a ControlPoint, hands it to the application, listens for device changes, and
 * starts and searches it on a background thread. Each device change, and the end of the search,
 * rebuilds the list on the UI thread from the control point's device list. Playing posts two
 * AVTransport actions off the UI thread and reports the outcome in a toast.
 */
package com.talsatra.mytube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.happy.vision.R;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.DeviceChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The DLNA screen: searches the network for media renderers (through a UPnP ControlPoint, which the
 * application keeps), lists them by name, and asks the chosen one to play the url it was started
 * with.
 */
public class DLNAActivity extends AppCompatActivity implements DeviceChangeListener {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private static final String RENDERER_TYPE = "MediaRenderer";

    private ControlPoint controlPoint;
    /**
     * This list runs parallel to adapter: index i of both is the same device, so a tapped row's
     * position picks its Device. refresh clears and refills both together.
     */
    private final List<Device> renderers = new ArrayList<Device>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private String url;
    private String title;
    /**
     * This stays true until controlPoint.search() returns, and it chooses which empty-list message
     * refresh shows.
     */
    private boolean searching = true;

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, DLNAActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna);
        url = getIntent().getStringExtra(EXTRA_URL);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(R.string.misc_dlna_title);
        TextView titleView = (TextView) findViewById(R.id.dlna_video_title);
        titleView.setText(TextUtils.isEmpty(title) ? url : title);
        // The title row is hidden when there is no url; otherwise it shows the title, or the url
        // when the title is empty.
        titleView.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

        ListView list = (ListView) findViewById(R.id.dlna_list);
        emptyView = (TextView) findViewById(R.id.dlna_empty);
        list.setEmptyView(emptyView);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(renderers.get(position));
            }
        });

        controlPoint = new ControlPoint();
        MyTubeApplication.getInstance().setControlPoint(controlPoint);
        controlPoint.addDeviceChangeListener(this);
        // The first refresh runs before any search, so it shows the "searching" message over an
        // empty list.
        refresh();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // start() and search() do network work, which is why they run off the UI thread.
                controlPoint.start();
                controlPoint.search();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Renderers that answer after search() returns still arrive through
                        // deviceAdded.
                        searching = false;
                        refresh();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the listener is removed here; the control point stays with the application.
        controlPoint.removeDeviceChangeListener(this);
    }

    @Override
    public void deviceAdded(Device device) {
        // Control-point callbacks arrive on the control point's threads, while the adapter and
        // views may only change on the UI thread.
        refreshOnUiThread();
    }

    @Override
    public void deviceRemoved(Device device) {
        refreshOnUiThread();
    }

    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** Lists the renderers the control point knows now, by name. */
    private void refresh() {
        renderers.clear();
        adapter.clear();
        DeviceList devices = controlPoint.getDeviceList();
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.getDevice(i);
            // Only devices whose type contains "MediaRenderer", such as
            // "urn:schemas-upnp-org:device:MediaRenderer:1", are listed.
            if (device.getDeviceType() != null && device.getDeviceType().contains(RENDERER_TYPE)) {
                renderers.add(device);
                adapter.add(device.getFriendlyName());
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view appears only while the list has no rows.
        emptyView.setText(searching ? R.string.misc_dlna_searching : R.string.misc_dlna_none_found);
    }

    /** Asks the renderer to load the url (AVTransport SetAVTransportURI) and to play it. */
    private void play(final Device renderer) {
        // Without a url, the tap only shows a message and nothing is posted.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.misc_dlna_nothing_to_play, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Because && short-circuits, Play is sent only after SetAVTransportURI was
                // accepted. A renderer lacking either action gives false. InstanceID 0 is the
                // renderer's default transport, and Speed "1" is normal playback.
                final boolean played = post(renderer.getAction("SetAVTransportURI"),
                        "InstanceID", "0", "CurrentURI", url, "CurrentURIMetaData", "")
                        && post(renderer.getAction("Play"), "InstanceID", "0", "Speed", "1");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is built on the UI thread, which is why the result is handed
                        // over through runOnUiThread.
                        Toast.makeText(DLNAActivity.this, played
                                ? getString(R.string.misc_dlna_playing, renderer.getFriendlyName())
                                : getString(R.string.misc_dlna_play_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /** Posts the action with its arguments (name, value, name, value...); true when accepted. */
    private static boolean post(Action action, String... arguments) {
        // getAction returns null when the renderer doesn't offer that action.
        if (action == null) {
            return false;
        }
        // Arguments are taken in name/value pairs. The i + 1 bound drops a trailing name that has
        // no value: ("InstanceID", "0", "Speed") sets only InstanceID.
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        // The result is true when the renderer accepted the action.
        return action.postControlAction();
    }
}
