package com.vallanor.pos.fertilizersale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter of every grid menu: each cell shows the title of its GridMenuDto.
 */
public class MiscellaneousAdapter extends BaseAdapter {

    private Context context;
    private List<GridMenuDto> menuList;

    public MiscellaneousAdapter(Context context, List<GridMenuDto> menuList) {
        this.context = context;
        this.menuList = menuList;
    }

    @Override
    public int getCount() {
        return menuList.size();
    }

    @Override
    public Object getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_menu_item, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.menuTitle);
        title.setText(menuList.get(position).getTitle());
        return convertView;
    }
}
