/*
 * Shows the device list held by DeviceService and keeps it in step with dispatcher messages. 2003
 * and 2005 re-read the list, while 2021 and 2022, the two endings of DeviceService.refresh, stop
 * the pull-to-refresh spinner. The fragment copies the service list into its own devices field,
 * which the inner adapter reads, so the adapter sees changes only after showDevices runs.
 * Subclasses choose the layout through hooks: isGridEnabled and getColumnCount pick a grid,
 * isHeaderEnabled adds a count header row, applyIconTint restyles the title bar on scroll, and
 * handleDeviceMessage and handleRefresh react to results. Row clicks, the add button and the
 * search button all arrive in onClick.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrevan.base.domain.Device2;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceService;

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab: the account's devices (pull to refresh), an add button, and a "search nearby" button
 * while the list is empty. A device row opens the app's ShareDeviceActivity.
 */
public class HomeFragmentNew extends BaseFragment implements View.OnClickListener {

    protected SwipeRefreshLayout swipeRefreshLayout;

    private View titleBar;
    private ImageView addButton;
    private RecyclerView deviceList;
    private View emptyLayout;
    private View searchButton;

    /**
     * Local copy of the service list that the adapter reads; it changes only in showDevices,
     * followed by notifyDataSetChanged.
     */
    private final List<Device2> devices = new ArrayList<>();
    private final DeviceAdapter adapter = new DeviceAdapter();

    @Override
    protected View createContentView(LayoutInflater inflater) {
        // Inflated without a parent, so layout params set on the root of fragment_home are not
        // applied.
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    protected void bindViews(View view) {
        titleBar = view.findViewById(R.id.home_top);
        addButton = view.findViewById(R.id.img_add_device);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        deviceList = view.findViewById(R.id.rv_device);
        emptyLayout = view.findViewById(R.id.layout_empty);
        searchButton = view.findViewById(R.id.btn_search_nearby);
    }

    @Override
    protected void setListeners() {
        // A pull starts DeviceService.refresh; the spinner stops only when 2021 or 2022 comes back
        // in handleMessage.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DeviceService.getInstance().refresh();
            }
        });
        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // Retints on every scroll event, so the bar follows the offset in both directions.
        deviceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyIconTint(recyclerView);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A grid is used only when a subclass enables it. The span lookup gives the header the
        // whole row; with 3 columns, the header takes 3 spans and each device 1.
        if (isGridEnabled()) {
            final GridLayoutManager grid = new GridLayoutManager(getActivity(), getColumnCount());
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == DeviceAdapter.TYPE_HEADER ? grid.getSpanCount() : 1;
                }
            });
            deviceList.setLayoutManager(grid);
        } else {
            deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // Fills the list as soon as the adapter is attached; onResume fills it again each time the
        // tab returns.
        deviceList.setAdapter(adapter);
        showDevices();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_add_device) {
            startActivity(new Intent(getActivity(), CategoryListActivityNew.class));
        } else if (id == R.id.btn_search_nearby) {
            startActivity(new Intent(getActivity(), BleDeviceSearchActivity.class));
        } else if (id == R.id.layout_device_item) {
            // Targets ShareDeviceActivity by class name inside the app's own package, so package
            // a.b gives a.b.ShareDeviceActivity; the device id comes from the row tag set in
            // onBindViewHolder.
            String pkg = getActivity().getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".ShareDeviceActivity");
            intent.putExtra("deviceId", (String) v.getTag());
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showDevices();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Views exist (and listeners are set) once onCreateView has run.
        if (swipeRefreshLayout == null) {
            return;
        }
        switch (msg.what) {
            case 2003:
                showDevices();
                break;
            case 2005:
                showDevices();
                // The list is re-read before the hook, so the added device can be found in it.
                handleDeviceMessage(msg);
                break;
            case 2021:
            case 2022:
                // Both the success reply and the error reply end the spinner before the subclass
                // hook runs.
                swipeRefreshLayout.setRefreshing(false);
                handleRefresh(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Called on 2005 (device added; msg.obj is its id), after the list is reloaded.
     */
    protected void handleDeviceMessage(Message msg) {
    }

    /**
     * Called on 2021/2022 (refresh reply), after the refresh spinner stops.
     */
    protected void handleRefresh(Message msg) {
    }

    /**
     * Tints the title icons for the scroll position: light over the coloured bar at the top, dark
     * over the white bar once scrolled. Returns the icon colour.
     */
    protected Integer applyIconTint(RecyclerView recyclerView) {
        // Any offset above zero counts as scrolled; back at the very top, the colours return to
        // the themed bar.
        boolean scrolled = recyclerView.computeVerticalScrollOffset() > 0;
        titleBar.setBackgroundColor(getResources().getColor(scrolled ? R.color.white : R.color.theme_color_blue));
        int color = getResources().getColor(scrolled ? R.color.text_main : R.color.white);
        addButton.setColorFilter(color);
        return color;
    }

    protected int getColumnCount() {
        return 1;
    }

    protected boolean isGridEnabled() {
        return false;
    }

    protected boolean isHeaderEnabled() {
        return false;
    }

    private void showDevices() {
        // Called from onResume and from messages that can arrive before the views exist; the
        // refresh layout doubles as the check that views are bound.
        if (swipeRefreshLayout == null) {
            return;
        }
        // Replaced by a fresh copy, not compared. The empty layout follows the copy, so the search
        // button shows only when there are no devices.
        devices.clear();
        devices.addAll(DeviceService.getInstance().getDevices());
        adapter.notifyDataSetChanged();
        emptyLayout.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Rows: an optional header, then name and online state of each device.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int TYPE_HEADER = 0;
        static final int TYPE_DEVICE = 1;

        /**
         * Asked on every call, and every device index below shifts by this count.
         */
        private int headerCount() {
            return isHeaderEnabled() ? 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCount() ? TYPE_HEADER : TYPE_DEVICE;
        }

        @Override
        public int getItemCount() {
            // Example: with the header on and 3 devices there are 4 rows; position 0 is the header
            // and position 2 binds devices.get(1).
            return headerCount() + devices.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == TYPE_HEADER ? R.layout.item_home_header : R.layout.item_home_device;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header row's root view is cast to TextView and shows the device count.
            if (getItemViewType(position) == TYPE_HEADER) {
                ((TextView) holder.itemView).setText(getString(R.string.home_device_count, devices.size()));
                return;
            }
            Device2 device = devices.get(position - headerCount());
            ((TextView) holder.itemView.findViewById(R.id.tv_device_name)).setText(device.getName());
            // A device counts as online if either the cloud state or the local state reports it.
            boolean online = device.isOnline() || device.isLocalOnline();
            ((TextView) holder.itemView.findViewById(R.id.tv_device_state))
                    .setText(online ? R.string.device_online : R.string.device_offline);
            // onClick reads this tag to open the device, and the fragment itself is the click
            // listener.
            holder.itemView.setTag(device.getId());
            holder.itemView.setOnClickListener(HomeFragmentNew.this);
        }
    }
}
