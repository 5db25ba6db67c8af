/*
 * Feeds a ListView with either search results or search history, one row per IndexListViewModel
 * showing its name and juli text. The isSearching flag is read on every getCount call. While it is
 * false and the list is not empty, one extra row past the end of all is shown, which getView
 * labels as clearing the history and getItem reports as null. Switching the flag therefore changes
 * the row count at the next refresh of the list.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.model.IndexListViewModel;

import java.util.List;

/**
 * 搜索结果或搜索历史，历史列表最后一项为清空历史
 */
public class SearchAdapter extends BaseAdapter {

	private Context context;
	private List<IndexListViewModel> all;
	private boolean isSearching;

	private static class ViewHolder {
		private TextView name;
		private TextView juli;
	}

	public SearchAdapter(Context context, List<IndexListViewModel> all) {
		this.context = context;
		this.all = all;
	}

	public boolean isSearching() {
		return isSearching;
	}

	public void setSearching(boolean isSearching) {
		this.isSearching = isSearching;
	}

	@Override
	public int getCount() {
		// With 3 history items this gives 4 rows and with an empty history 0 rows, so the clear
		// row never appears alone; while searching, 3 results give 3 rows.
		return !isSearching && all.size() > 0 ? all.size() + 1 : all.size();
	}

	@Override
	public Object getItem(int position) {
		return position < all.size() ? all.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder cell = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.search_list_item, parent, false);
			cell = new ViewHolder();
			cell.name = (TextView) view.findViewById(R.id.name);
			cell.juli = (TextView) view.findViewById(R.id.juli);
			view.setTag(cell);
		}
		else
			cell = (ViewHolder) view.getTag();
		// Position all.size() is reachable only through the extra history row. juli is blanked
		// because a recycled view may still carry an earlier row's distance.
		if (position == all.size()) {
			cell.name.setText("清空搜索历史");
			cell.juli.setText(null);
		} else {
			IndexListViewModel model = all.get(position);
			cell.name.setText(model.getName());
			cell.juli.setText(model.getJuli());
		}
		return view;
	}
}
