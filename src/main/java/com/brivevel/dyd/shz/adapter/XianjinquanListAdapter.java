/*
 * Shows each XianjinquanModel in all as one row with its number, amount, date and a status label,
 * reusing inflated rows through a ViewHolder kept in the view's tag. getView derives a single
 * usable flag from getXjqyxq() == 1 and uses it to pick the status text and all three colours, so
 * the red amount and the green label always appear together. The constructor keeps the caller's
 * list reference, so changes to that list show once the adapter is refreshed.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.model.XianjinquanModel;

import java.util.List;

/**
 * Lists all of the user's coupons: number, amount, date and whether it can still be used (sfyx 1).
 */
public class XianjinquanListAdapter extends BaseAdapter {

	private Context context;
	private List<XianjinquanModel> all;

	public XianjinquanListAdapter(Context context, List<XianjinquanModel> all) {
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.xianjinquan_listview_adapter, parent, false);
			holder = new ViewHolder();
			holder.xjqbh = (TextView) convertView.findViewById(R.id.xjqbh);
			holder.xjqje = (TextView) convertView.findViewById(R.id.xjqje);
			holder.xjqrq = (TextView) convertView.findViewById(R.id.xjqrq);
			holder.xjqyxq = (TextView) convertView.findViewById(R.id.xjqyxq);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		XianjinquanModel model = all.get(position);
		// Any value other than 1, such as 0 or an unexpected code, is treated as no longer usable.
		boolean usable = model.getXjqyxq() == 1;
		holder.xjqbh.setText(model.getXjqbh());
		// %.0f prints whole units with half-up rounding, e.g. 12.5 prints as ¥13 and 12.4 as ¥12.
		holder.xjqje.setText(String.format("¥%.0f", model.getXjqje()));
		// Colours are ARGB ints with full alpha; the same grey marks an unusable entry in both the
		// amount and the status views.
		holder.xjqje.setTextColor(usable ? 0xFFE53935 : 0xFF999999);
		holder.xjqrq.setText(model.getXjqrq());
		holder.xjqyxq.setText(usable ? "可使用" : "已失效");
		holder.xjqyxq.setTextColor(usable ? 0xFF43A047 : 0xFF999999);
		return convertView;
	}

	private static class ViewHolder {
		private TextView xjqbh;
		private TextView xjqje;
		private TextView xjqrq;
		private TextView xjqyxq;
	}

}
