/*
 * Builds a read-only help list by pairing two string-array resources index by index. The entries
 * are shown through an adapter that inflates one row layout per entry and reuses rows through a
 * view holder kept in each row's tag. Every row reports itself as disabled, so the list shows text
 * without reacting to taps.
 */
package dk.pelmetix.buddyfinder.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.R;

import java.util.List;

public class HelpFragment extends BFFragment {

    private ListView list;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_help;
    }

    @Override
    public void findViews(View rootView) {
        list = (ListView) rootView.findViewById(R.id.list);
    }

    @Override
    public void initializeViews() {
        String[] headers = getBFActivity().getResources().getStringArray(R.array.help_headers);
        String[] content = getBFActivity().getResources().getStringArray(R.array.help_content);
        // Entries left over in the longer array are dropped: 5 headers and 4 content strings give
        // 4 items.
        HelpItem[] items = new HelpItem[Math.min(headers.length, content.length)];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new HelpItem(headers[i], content[i]);
        }
        // The adapter is stored in the field declared further down.
        mAdapter = new ItemAdapter(getBFActivity(), items);
        list.setAdapter(mAdapter);
    }

    @Override
    public void onRefreshViews() {
    }

    /**
     * Holds one header and its body text, which getView copies into a row.
     */
    private static class HelpItem {
        public String header;
        public String content;

        public HelpItem(String header, String content) {
            this.header = header;
            this.content = content;
        }
    }

    private ItemAdapter mAdapter;

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own row layout and never
     * uses the default one.
     */
    public static class ItemAdapter extends ArrayAdapter<HelpItem> {

        private LayoutInflater mInflater;

        public ItemAdapter(Context context, List<HelpItem> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        public ItemAdapter(Context context, HelpItem[] objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Set a view holder that already uses findViewById to get references to
         * the views it holds.
         */
        private static class ViewHolder {
            /**
             * Kept so getView can return the row without casting the recycled view again.
             */
            public final LinearLayout rootView;

            public final TextView txtHeader;
            public final TextView txtContent;

            private ViewHolder(LinearLayout rootView, TextView txtHeader, TextView txtContent) {
                this.rootView = rootView;
                this.txtHeader = txtHeader;
                this.txtContent = txtContent;
            }

            /**
             * Expects a row whose root is a LinearLayout containing views with the ids txtHeader
             * and txtContent, and looks them up only once per inflated row.
             */
            public static ViewHolder create(LinearLayout rootView) {
                TextView txtHeader = (TextView) rootView.findViewById(R.id.txtHeader);
                TextView txtContent = (TextView) rootView.findViewById(R.id.txtContent);
                return new ViewHolder(rootView, txtHeader, txtContent);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            // A new row gets a holder stored in its tag, while a recycled row reads the holder
            // back from its tag, which holds only because every row reaching this method was made
            // here.
            if (convertView == null) {
                // Inflates against the parent without attaching, since the ListView adds the
                // returned row itself.
                View view = mInflater.inflate(R.layout.listitem_help, parent, false);
                vh = ViewHolder.create((LinearLayout) view);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            HelpItem item = getItem(position);
            vh.txtHeader.setText(item.header);
            vh.txtContent.setText(item.content);

            return vh.rootView;
        }

        /**
         * Returning false for every position keeps rows from being clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Kept consistent with isEnabled, which is false for every row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
}
