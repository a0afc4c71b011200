/*
 * A generic list-picker dialog. A subclass supplies an ItemsAdapter through setItemsAdapter, and
 * onCreate attaches it to the ListView, so tapping a row sends that item to
 * DialogListener.onItemSelected and closes the dialog. When showFilter is on, text typed in the
 * filter field narrows the list through the adapter's Filter, and the select button sends the
 * typed text to onCreateItem. setItemsAdapter must be called before the dialog is first shown,
 * because the list is wired only in onCreate.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleListDialog<I> extends Dialog {

    private EditText filterText;
    private ImageButton btnOk;
    private View filter_layout;

    private DialogListener<I> dialogListener;
    private ListView listView;
    private ItemsAdapter<I> itemsAdapter;

    /**
     * Set from the adapter in setItemsAdapter. The text watcher uses it and skips filtering while
     * it is null.
     */
    private Filter mFilter;

    private boolean showFilter = false;

    /**
     * Used inside the listeners below to dismiss this dialog.
     */
    private Dialog me = this;

    private String headerText;

    public SimpleListDialog(Context context, String headerText, DialogListener<I> dialogListener, boolean showFilter) {
        super(context, R.style.BaseDialogTheme);
        this.headerText = headerText;
        this.dialogListener = dialogListener;
        this.showFilter = showFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple_list);

        listView = (ListView) findViewById(R.id.list_items);

        // Without an adapter, the list stays empty and rows get no click handler.
        if (itemsAdapter != null) {
            listView.setAdapter(itemsAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The item is taken from the list's current adapter data, so after filtering the
                // position indexes the filtered list, not the original one.
                final Object item = parent.getAdapter().getItem(position);
                // With no listener, taps are ignored and the dialog stays open.
                if (dialogListener != null) {
                    UI.btnClick(() -> {
                        dialogListener.onItemSelected((I) item);
                        me.dismiss();
                    });
                }
            });
        }

        filter_layout = findViewById(R.id.filter_layout);
        filterText = (EditText) findViewById(R.id.filter);
        btnOk = (ImageButton) findViewById(R.id.btn_select);

        TextView header = (TextView) findViewById(R.id.header_text);
        header.setText(headerText);

        //set tf
        Typeface mediumTF = App.getMediumTypeface();

        header.setTypeface(mediumTF);

        Typeface regularTF = App.getRegularTypeface();
        filterText.setTypeface(regularTF);

        // The watcher is attached even when the filter row is hidden. It runs the filter after
        // every edit, so typing "ca" filters twice, first for "c" and then for "ca".
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFilter != null) mFilter.filter(s);
            }
        });

        // Returning here leaves btnOk without a click listener, so the create path exists only
        // when showFilter is true.
        if (!showFilter) {
            filter_layout.setVisibility(View.GONE);
            return;
        }

        btnOk.setOnClickListener(v -> UI.btnClick(() -> {
            final String filter = filterText.getText().toString();
            // Empty text is ignored and the dialog stays open. Any other text, including text made
            // only of spaces, goes to onCreateItem exactly as typed.
            if (!filter.equals("")) {
                dialogListener.onCreateItem(filter);
                me.dismiss();
            }
        }));
    }

    public void setItemsAdapter(ItemsAdapter<I> adapter) {
        this.itemsAdapter = adapter;
        // The filter is fetched now so the text watcher can use it. Calling this after onCreate
        // would swap the filter but not the adapter already set on the list.
        mFilter = adapter.getFilter();
    }

    public interface DialogListener<S> {

        void onItemSelected(S element);

        void onCreateItem(String name);
    }

    /**
     * Holds the item list and context, and provides count, items and filtering; subclasses supply
     * only getView. Its filter replaces the items reference with filtered copies, so the list
     * passed in is never changed by filtering.
     */
    protected static abstract class ItemsAdapter<A> extends BaseAdapter implements Filterable {

        private List<A> items;
        private Context mContext;

        public ItemsAdapter(final Context context, final List<A> items) {
            mContext = context;
            this.items = items;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and then reused, so its snapshot of the original items lasts across
            // queries.
            if (mFilter == null) mFilter = new ArrayFilter();
            return mFilter;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public A getItem(int i) {
            return items.get(i);
        }

        private ArrayFilter mFilter;

        private class ArrayFilter extends Filter {

            private ArrayList<A> mOriginalValues;
            private final Object mLock = new Object();

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                final FilterResults results = new FilterResults();

                // The first query takes a snapshot of the current items as the full set. Every
                // later query, including an empty one that restores everything, works from this
                // snapshot rather than from already-filtered items. Filter runs performFiltering
                // on a worker thread, which is why reads of the snapshot are locked.
                if (mOriginalValues == null) {
                    synchronized (mLock) {
                        mOriginalValues = new ArrayList<>(items);
                    }
                }

                int count;
                // Null or empty text yields a copy of the whole snapshot.
                if (prefix == null || prefix.length() == 0) {
                    final ArrayList<A> list;
                    synchronized (mLock) {
                        list = new ArrayList<>(mOriginalValues);
                    }
                    results.values = list;
                    count = list.size();
                } else {
                    // Matching is case-insensitive on each item's toString. An item is kept if its
                    // whole text, or any space-separated word in it, starts with the query.
                    // Example: for "bank of cyprus" and query "cy", the whole-text test fails, the
                    // word "cyprus" matches, and the break adds the item only once.
                    String prefixString = prefix.toString().toLowerCase();

                    final ArrayList<A> values;
                    synchronized (mLock) {
                        values = new ArrayList<>(mOriginalValues);
                    }

                    final int valueCount = values.size();
                    final ArrayList<A> newValues = new ArrayList<>();

                    for (int i = 0; i < valueCount; i++) {
                        final A value = values.get(i);
                        final String valueText = value.toString().toLowerCase();

                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            final String[] words = valueText.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    newValues.add(value);
                                    break;
                                }
                            }
                        }
                    }

                    results.values = newValues;
                    count = newValues.size();

                }

                results.count = count;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces items with the result list. A non-empty
                // result refreshes the rows, and an empty one invalidates the data set.
                items = (List<A>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

}
