/*
 * Shows the user's recent search keywords, collapsed to the first two, with a look-more footer
 * that expands to the full list and reveals clear-all. historyList holds every keyword newest
 * first, and displayList, the adapter's data, is kept as a prefix of it that refreshList rebuilds.
 * The list is read asynchronously from DiskCache under key_search_keyword in onViewCreated and
 * written back as newline-terminated lines in onDestroy. New keywords arrive through event 769,
 * and tapping a row posts event 768 with that keyword.
 */
package com.calvonia.search.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.search.adapter.HistorySearchAdapter;
import com.util.disk.DiskCache;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class HistorySearchFragment extends BaseFragment implements View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private HistorySearchAdapter adapter;
    private LinearLayout emptyLayout;
    private TextView lookMoreView, clearAllView;
    private ArrayList<String> displayList = new ArrayList<>();
    private ArrayList<String> historyList = new ArrayList<>();
    private String lastKeyword;

    public HistorySearchFragment() {
        setContainerId(R.id.search_content_layout);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_search, container, false);

        // The footer is inflated with no parent; its two views are toggled by loadHistory,
        // refreshList and onClick.
        View footer = inflater.inflate(R.layout.history_search_footer_view, null);
        lookMoreView = footer.findViewById(R.id.lookMoreHistory);
        lookMoreView.setOnClickListener(this);
        clearAllView = footer.findViewById(R.id.clearAllHistory);
        clearAllView.setOnClickListener(this);
        emptyLayout = view.findViewById(R.id.empty_layout);
        ((TextView) view.findViewById(R.id.empty_tips)).setText(R.string.no_history_search);
        view.findViewById(R.id.empty_btn).setVisibility(View.GONE);
        // The empty state stays visible until the async load reports stored history.
        setEmptyVisible(true);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        adapter = new HistorySearchAdapter(displayList);
        adapter.addFooterView(footer);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadHistory();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    private void loadHistory() {
        DiskCache.getAsync("key_search_keyword", value -> {
            if (TextUtils.isEmpty(value)) {
                setEmptyVisible(true);
            } else {
                setEmptyVisible(false);
                // onDestroy ends every keyword with "\n", and String.split drops trailing empty
                // strings, so "a\nb\n" yields ["a", "b"].
                String[] keywords = value.split("\n");
                int length = keywords.length;
                for (int i = 0; i < length; i++) {
                    historyList.add(keywords[i]);
                }
                // The collapsed view holds at most two rows: 5 keywords show 2 with look-more
                // visible, while 2 keywords show both and hide it.
                int count = length <= 2 ? length : 2;
                lookMoreView.setVisibility(length < 3 ? View.GONE : View.VISIBLE);
                clearAllView.setVisibility(View.GONE);
                for (int i = 0; i < count; i++) {
                    displayList.add(historyList.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshList(boolean isLoadMore) {
        recyclerView.stopScroll();
        displayList.clear();
        int size = historyList.size();
        // With size 5, collapsed mode shows 2 rows with look-more, and expanded mode shows 5 with
        // clear-all; with 2 or fewer keywords, both footer views stay hidden in either mode.
        int count = isLoadMore ? size : (size > 2 ? 2 : size);
        lookMoreView.setVisibility(isLoadMore ? View.GONE : (size > 2 ? View.VISIBLE : View.GONE));
        clearAllView.setVisibility(isLoadMore ? (size > 2 ? View.VISIBLE : View.GONE) : View.GONE);
        for (int i = 0; i < count; i++) {
            displayList.add(historyList.get(i));
        }
        adapter.notifyDataSetChanged();
        setEmptyVisible(displayList.isEmpty());
    }

    private void setEmptyVisible(boolean visible) {
        emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.history_clear:
                // The same index is removed from both lists, which holds only because displayList
                // is a prefix of historyList.
                if (historyList.size() > 0)
                    historyList.remove(position);
                if (displayList.size() > 0)
                    displayList.remove(position);
                this.adapter.notifyDataSetChanged();
                // If the collapsed view empties, it switches to the expanded view, which shows the
                // empty view once no history remains.
                if (displayList.size() == 0) {
                    refreshList(true);
                }
                break;
        }
    }

    @Override
    public void onEvent(TaggedValueSlot event) {
        switch (event.getIndex()) {
            case 769:
                String value = (String) event.getValue();
                addKeyword(value);
                break;
        }
    }

    public void addKeyword(String value) {
        // Only a repeat of the immediately previous keyword is ignored; older duplicates are
        // inserted again at the front.
        if (value.equals(lastKeyword)) return;
        lastKeyword = value;
        displayList.add(0, value);
        // Removing index 9 before inserting caps history at ten: at size 10 it drops to 9, then
        // returns to 10.
        if (historyList.size() > 9) {
            historyList.remove(9);
        }
        historyList.add(0, value);
        // Rebuilds in the mode the user chose; the selected flag is set by look-more and cleared
        // by clear-all.
        refreshList(lookMoreView.isSelected());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        EventBus.getDefault().post(new TaggedValueSlot(768,
                this.adapter.getItem(position)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lookMoreHistory:
                lookMoreView.setSelected(true);
                refreshList(true);
                break;
            case R.id.clearAllHistory:
                // Clears both the stored entry and memory, and resets lastKeyword so the next
                // search is recorded even if it repeats the previous one.
                DiskCache.remove("key_search_keyword");
                recyclerView.stopScroll();
                displayList.clear();
                historyList.clear();
                adapter.notifyDataSetChanged();
                clearAllView.setVisibility(View.GONE);
                lookMoreView.setVisibility(View.GONE);
                lookMoreView.setSelected(false);
                lastKeyword = null;
                setEmptyVisible(true);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving here persists every change made since the load; an empty list writes an empty
        // string, which loadHistory treats as no history.
        StringBuffer cacheString = new StringBuffer();
        int size = historyList.size();
        for (int i = 0; i < size; i++) {
            cacheString.append(historyList.get(i));
            cacheString.append("\n");
        }
        DiskCache.put("key_search_keyword", cacheString.toString());
    }
}
