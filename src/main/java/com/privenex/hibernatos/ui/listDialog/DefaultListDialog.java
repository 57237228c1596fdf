package com.privenex.hibernatos.ui.listDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.hibernatos.R;
import com.privenex.taflib.ui.PersistingDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list dialog of entries (headers and items) built by an EntryFactory. In single selection mode
 * a tap picks one item and closes the dialog; in multiple selection mode items are ticked and OK
 * hands them all over. The instance is retained, so the ticks survive a rotation.
 */
public class DefaultListDialog extends PersistingDialogFragment {
    public static String TAG = DefaultListDialog.class.getSimpleName();

    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    public interface EntryFactory {
        List<Entry> buildEntries();

        Drawable buildIcon(Entry entry);

        Drawable buildEndIcon(Entry entry);
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry entry);

        void onItemsSelected(List<Entry> items);
    }

    private String mTitle;
    private EntryFactory mFactory;
    private int mTheme;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    private List<Entry> mEntries;
    private final List<Entry> mSelected = new ArrayList<>();
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();

    public DefaultListDialog() {
    }

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    /**
     * A listener already added is not added twice.
     */
    public void addItemSelectionListener(ItemSelectionListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mEntries == null) {
            mEntries = mFactory.buildEntries();
            if (mEntries == null) {
                mEntries = new ArrayList<>();
            }
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.list_dialog_list);
        final EntryAdapter adapter = new EntryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Entry entry = mEntries.get(position);
                if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
                    if (!mSelected.remove(entry)) {
                        mSelected.add(entry);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    for (ItemSelectionListener listener : mListeners) {
                        listener.onItemSelected(entry);
                    }
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);
        builder.setTitle(mTitle);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<Entry> items = new ArrayList<>(mSelected);
                    for (ItemSelectionListener listener : mListeners) {
                        listener.onItemsSelected(items);
                    }
                }
            });
        }
        return builder.create();
    }

    class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isHeader() ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (entry.isHeader()) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_dialog_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.list_dialog_title)).setText(entry.getTitle());
                return convertView;
            }

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_dialog_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.list_dialog_title)).setText(entry.getTitle());
            ((ImageView) convertView.findViewById(R.id.list_dialog_icon)).setImageDrawable(mFactory.buildIcon(entry));
            ((ImageView) convertView.findViewById(R.id.list_dialog_end_icon)).setImageDrawable(mFactory.buildEndIcon(entry));
            CheckBox check = (CheckBox) convertView.findViewById(R.id.list_dialog_check);
            check.setVisibility(mSelectionMode == SELECTION_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            check.setChecked(mSelected.contains(entry));
            return convertView;
        }
    }
}
