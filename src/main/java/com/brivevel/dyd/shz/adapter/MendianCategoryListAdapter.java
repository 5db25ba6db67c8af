/*
 * Renders a category list with two row kinds. Models whose isCategoryTree is true use the
 * top-level layout with name, icon and indicator, and all others use the plain layout. Each kind
 * keeps its own holder class as the view tag. When a recycled view carries the other kind's
 * holder, it is discarded and a fresh one is inflated. isSelected on each model drives the
 * background, the indicator and, for plain rows, the text colour. A top row's icon id is found by
 * matching its name against the fields of R.drawable.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.model.MendianCategoryListModel;

import java.lang.reflect.Field;
import java.util.List;

public class MendianCategoryListAdapter extends BaseAdapter {
    private Context context;
    private List<MendianCategoryListModel> all;
    public MendianCategoryListAdapter(Context context,List<MendianCategoryListModel> all) {
        this.context=context;
        // The caller's list is kept by reference. Changes the caller makes to it appear after
        // notifyDataSetChanged.
        this.all=all;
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
        // Only the holder that matches the current row's kind is filled in. The other one stays
        // null.
        ViewHolder cell=null;
        ViewHolderTop cellTop=null;
        MendianCategoryListModel model=all.get(position);
        if (model.isCategoryTree()) {
            if (convertView==null) {
                convertView=LayoutInflater.from(context).inflate(R.layout.mendian_category_top_list_item, parent, false);
                cellTop=new ViewHolderTop();
                cellTop.name=(TextView) convertView.findViewById(R.id.name);
                cellTop.content=(RelativeLayout) convertView.findViewById(R.id.content);
                cellTop.indicatorImageView=(ImageView) convertView.findViewById(R.id.img);
                cellTop.iconImageView=(ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(cellTop);
            }else {
                // getViewTypeCount is not overridden, so ListView may pass in a view built for the
                // other kind. The instanceof check on the tag catches that case and inflates the
                // correct layout.
                if (convertView.getTag() instanceof ViewHolderTop) {
                    cellTop=(ViewHolderTop) convertView.getTag();
                }else {
                    convertView=LayoutInflater.from(context).inflate(R.layout.mendian_category_top_list_item, parent, false);
                    cellTop=new ViewHolderTop();
                    cellTop.name=(TextView) convertView.findViewById(R.id.name);
                    cellTop.content=(RelativeLayout) convertView.findViewById(R.id.content);
                    cellTop.indicatorImageView=(ImageView) convertView.findViewById(R.id.img);
                    cellTop.iconImageView=(ImageView) convertView.findViewById(R.id.icon);
                    convertView.setTag(cellTop);
                }
            }
            // A cid of "-1" makes the name orange, and every other top row is grey, whether
            // selected or not.
            cellTop.name.setTextColor(model.getCid().equals("-1")?Color.rgb(245, 173, 54):Color.rgb(102, 102, 102));
            cellTop.name.setText(model.getName());
            // If no drawable field matches the name, the lookup yields 0 and that 0 is passed to
            // setImageResource.
            cellTop.iconImageView.setImageResource(reflactStringToInt(model.getLmtpmc()));
            if (model.isSelected()) {//当前顶部分类选中
                cellTop.indicatorImageView.setVisibility(View.VISIBLE);
                cellTop.content.setBackgroundColor(Color.WHITE);
            }else {
                cellTop.indicatorImageView.setVisibility(View.GONE);
                cellTop.content.setBackgroundColor(Color.TRANSPARENT);
            }
            
            
        }else {
            if (convertView==null) {
                convertView=LayoutInflater.from(context).inflate(R.layout.mendian_category_list_item, parent, false);
                cell=new ViewHolder();
                cell.name=(TextView) convertView.findViewById(R.id.name);
                cell.indicatorImageView=(ImageView) convertView.findViewById(R.id.img);
                cell.content=(RelativeLayout) convertView.findViewById(R.id.content);
                convertView.setTag(cell);
            }else {
                if (convertView.getTag() instanceof ViewHolder) {
                    cell=(ViewHolder) convertView.getTag();
                }else {
                    convertView=LayoutInflater.from(context).inflate(R.layout.mendian_category_list_item, parent, false);
                    cell=new ViewHolder();
                    cell.name=(TextView) convertView.findViewById(R.id.name);
                    cell.indicatorImageView=(ImageView) convertView.findViewById(R.id.img);
                    cell.content=(RelativeLayout) convertView.findViewById(R.id.content);
                    convertView.setTag(cell);
                }
            }
            cell.name.setText(model.getName());
            if (model.isSelected()) {//当前项选中：背景变白，字体变蓝，显示指示条
                cell.content.setBackgroundColor(Color.WHITE);
                cell.name.setTextColor(Color.rgb(50, 160, 240));
                cell.indicatorImageView.setVisibility(View.VISIBLE);
            }else {
                cell.content.setBackgroundColor(Color.TRANSPARENT);
                cell.name.setTextColor(Color.rgb(102, 102, 102));
                cell.indicatorImageView.setVisibility(View.GONE);
                
            }
        }
        return convertView;
    }
    private static class ViewHolder{
        private TextView name;
        private ImageView indicatorImageView;
        private RelativeLayout content;
    }
    private static class ViewHolderTop{
        private TextView name;
        private ImageView indicatorImageView,iconImageView;
        private RelativeLayout content;
    }
    
    //通过反射按名称查找drawable资源id，找不到返回0
    private int reflactStringToInt(String lmtpmc){
        Field[] fields = R.drawable.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(lmtpmc)) {
                try {
                    return fields[i].getInt(R.drawable.class);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
}
