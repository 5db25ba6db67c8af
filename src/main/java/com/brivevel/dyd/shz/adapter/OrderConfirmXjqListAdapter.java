/*
 * Binds cash-coupon rows for order confirmation, showing the number, amount and date, plus a
 * checked or unchecked icon taken from each model's flag. Selection state lives on the models, so
 * callers toggle it there and then refresh.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.model.XianjinquanModel;

import java.util.List;

public class OrderConfirmXjqListAdapter extends BaseAdapter {

	private Context context;
	private List<XianjinquanModel> all;

	public OrderConfirmXjqListAdapter(Context context,
			List<XianjinquanModel> all) {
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
		// A new row is inflated and its holder stored as the tag, so recycled rows reuse the
		// cached child views.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.orderconfirm_xjq_listview_adapter, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.xjqbh = (TextView) convertView.findViewById(R.id.xjqbh);
			holder.xjqje = (TextView) convertView.findViewById(R.id.xjqje);
			holder.xjqrq = (TextView) convertView.findViewById(R.id.xjqrq);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		XianjinquanModel model = all.get(position);
		holder.xjqbh.setText(model.getXjqbh());
		holder.xjqje
				.setText(String.format("¥%.0f", model.getXjqje()));
		holder.xjqrq.setText(model.getXjqrq());
		// The icon is set in both cases on every bind, because a recycled row would otherwise keep
		// the previous coupon's icon.
		holder.icon
				.setImageResource(model.isChecked() ? R.drawable.coupon_submit
						: R.drawable.coupon_cel);
		return convertView;
	}

	private static class ViewHolder {
		private ImageView icon;
		private TextView xjqbh;
		private TextView xjqje;
		private TextView xjqrq;
	}

}
