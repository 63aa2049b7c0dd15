/*
 * Shows a list of key and value statistics fetched from the admin statistics web service, with an
 * image button that fetches them again. findViews binds the button and list, and initializeViews
 * attaches an empty ItemArrayAdapter and starts the first request. Each response is stored in
 * mResponse before refreshViews leads to onRefreshViews, which copies its items into the adapter.
 * ItemArrayAdapter renders each item as its key next to a number formatted with grouping
 * separators.
 */
package dk.pelmetix.buddyfinder.main.admin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.request.AdminStatsRequest;
import dk.pelmetix.buddyfinder.webservice.response.AdminStatsResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdminStatisticsFragment extends BFFragment implements OnClickListener {

    private ImageView btnRefresh;
    private ListView list;

    private ItemArrayAdapter mAdapter;
    /**
     * Null until the first request answers; each later response replaces it in the order responses
     * arrive.
     */
    private AdminStatsResponse mResponse = null;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_admin_stats;
    }

    @Override
    public void initializeViews() {
        // Relies on findViews having already assigned list and btnRefresh. The adapter starts
        // empty and is backed by a mutable ArrayList, which the clear and addAll calls in
        // onRefreshViews need.
        mAdapter = new ItemArrayAdapter(getBFActivity(), new ArrayList<AdminStatsResponse.Item>());
        list.setAdapter(mAdapter);

        btnRefresh.setOnClickListener(this);

        refreshFromWebservice();
    }

    @Override
    public void onClick(View v) {
        if (v == btnRefresh) {
            refreshFromWebservice();
        }
    }

    private void refreshFromWebservice() {
        AdminStatsRequest.execute(getBFActivity(), new AdminStatsRequest.AdminStatsResponseHandler(getBFActivity()) {
            @Override
            public void onAdminStatsResponse(AdminStatsResponse response) {
                mResponse = response;
                refreshViews();
            }
        });
    }

    @Override
    public void onRefreshViews() {
        // A null response or a null items list leaves the rows already shown in place, while an
        // empty items list clears them.
        if (mResponse != null && mResponse.items != null) {
            mAdapter.clear();
            mAdapter.addAll(mResponse.items);
        }
    }

    @Override
    public void findViews(View rootView) {
        btnRefresh = (ImageView) rootView.findViewById(R.id.btnRefresh); 
        list = (ListView) rootView.findViewById(R.id.list);
    }

    public static class ItemArrayAdapter extends ArrayAdapter<AdminStatsResponse.Item> {
        private static class ViewHolder {
            public final LinearLayout rootView;
            public final TextView txtKey;
            public final TextView txtValue;

            private ViewHolder(LinearLayout rootView, TextView txtKey, TextView txtValue) {
                this.rootView = rootView;
                this.txtKey = txtKey;
                this.txtValue = txtValue;
            }

            @SuppressLint("InflateParams")
            public static ViewHolder create(LinearLayout rootView) {
                TextView txtKey = (TextView) rootView.findViewById(R.id.txtKey);
                TextView txtValue = (TextView) rootView.findViewById(R.id.txtValue);
                return new ViewHolder(rootView, txtKey, txtValue);
            }
        }

        private LayoutInflater mInflater;

        /**
         * Keeps at most two fraction digits and drops trailing zeros, so 1234567 shows as
         * 1,234,567 when the default locale groups with commas; the separators come from the
         * default locale.
         */
        private DecimalFormat mDecimalFormat = new DecimalFormat("###,###.##");

        public ItemArrayAdapter(Context context, List<AdminStatsResponse.Item> objects) {
            // Resource id 0 is never used because getView inflates its own row layout.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        public ItemArrayAdapter(Context context, AdminStatsResponse.Item[] objects) {
            // An array passed here backs the adapter with a fixed-size list, so clear and addAll,
            // as called from onRefreshViews, would throw UnsupportedOperationException; the
            // fragment uses the list constructor.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            // A recycled row already carries the ViewHolder set as its tag below, so the child
            // lookups run once per inflated row.
            if (convertView == null) {
                View view = mInflater.inflate(R.layout.listitem_admin_statistic, parent, false);
                vh = ViewHolder.create((LinearLayout) view);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            AdminStatsResponse.Item item = getItem(position);
            vh.txtKey.setText(item.key);
            vh.txtValue.setText(mDecimalFormat.format(item.val));
            return vh.rootView;
        }
    }
}
