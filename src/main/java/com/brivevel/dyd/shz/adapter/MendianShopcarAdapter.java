/*
 * Lists cart goods with their name and quantity followed by the unit, and can animate one row
 * once. A caller marks a position with setAnimPosition and refreshes. The next bind of that
 * position starts the animation and resets the mark to -1, so it plays a single time.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.model.MendianShopListModel;

import java.util.List;

public class MendianShopcarAdapter extends BaseAdapter {

	private Context context;
	private List<MendianShopListModel> all;
	/**
	 * -1 means no row is marked. List positions are never negative, so -1 never matches.
	 */
	private int animPosition = -1;

	public MendianShopcarAdapter(Context context, List<MendianShopListModel> all) {
		this.context = context;
		// The list is held by reference, so the owner's changes appear after notifyDataSetChanged.
		this.all = all;
	}

	public void setAnimPosition(int animPosition) {
		this.animPosition = animPosition;
	}

	public int getAnimPosition() {
		return animPosition;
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
		ViewHolder cell = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mendian_shopcar_list_item, parent, false);
			cell = new ViewHolder();
			cell.name = (TextView) convertView.findViewById(R.id.name);
			cell.quantity = (TextView) convertView.findViewById(R.id.quantity);
			convertView.setTag(cell);
		} else {
			cell = (ViewHolder) convertView.getTag();
		}

		MendianShopListModel model = all.get(position);
		cell.name.setText(model.getName());
		// Quantity and unit are joined with no space, so 3 and "box" display as "3box".
		cell.quantity.setText(model.getQuantity() + model.getJldw());
		// animate the marked row once, then clear the mark
		if (animPosition == position) {
			System.out.println("------------------------------");
			Animation addListAnim = AnimationUtils.loadAnimation(context,
					R.anim.shopcar_list_item_anim);
			convertView.startAnimation(addListAnim);
			animPosition = -1;
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView name;
		private TextView quantity;
	}
}
