/*
 * Binds AddressModel entries to rows showing name, phone and detailed address. getView inflates a
 * row only when no recycled one is offered, and caches the three TextViews in a ViewHolder stored
 * as the row's tag.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.model.AddressModel;

import java.util.List;

public class AddressListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so whoever changes the list must call notifyDataSetChanged afterwards.
	 */
	private List<AddressModel> all;
	
	private static class ViewHolder {
		private TextView name;
		private TextView phone;
		private TextView detailAddress;
	}
	
	public AddressListAdapter(Context context, List<AddressModel> all) {
		this.context = context;
		this.all = all;
	}
	
	@Override
	public int getCount() {
		return all.size();
	}

	@Override
	public Object getItem(int position) {
		return all.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder cell = null;
		// A recycled row already carries its ViewHolder in the tag, so findViewById runs once per
		// inflated row, not once per bind.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.address_listview_adapter, parent, false);
			cell = new ViewHolder();
			cell.name = (TextView) view.findViewById(R.id.name);
			cell.phone = (TextView) view.findViewById(R.id.phone);
			cell.detailAddress = (TextView) view.findViewById(R.id.addrssDetail);
			view.setTag(cell);
		}
		else
			cell = (ViewHolder) view.getTag();
		AddressModel model = all.get(position);
		cell.name.setText(model.getName());
		cell.phone.setText(model.getPhone());
		cell.detailAddress.setText(model.getDetailAddress());
		return view;
	}
}
