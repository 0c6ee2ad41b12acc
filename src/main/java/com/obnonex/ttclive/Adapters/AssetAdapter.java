/*
 * Backs a filterable list of tracked assets. setAssets stores the full list, getFilter narrows it,
 * and both rebuild the visible subset through matching using the last typed text. The constraint
 * field is shared between them, so a new asset list keeps the current search applied instead of
 * showing every asset. getView reads only from the visible subset and picks each row's icon from
 * substrings of the asset's icon string.
 */
package com.obnonex.ttclive.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnonex.ttclive.Models.TrekObj;
import com.obnonex.ttclive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One row per asset: name, speed, position time and an icon by asset type. The filter keeps the
 * assets whose name holds the typed text.
 */
public class AssetAdapter extends BaseAdapter implements Filterable {

    /**
     * Full list as last given. shown is the subset that getCount, getItem and getView read, so
     * adapter positions always refer to shown.
     */
    private ArrayList<TrekObj> assets = new ArrayList<>();
    private ArrayList<TrekObj> shown = new ArrayList<>();
    /**
     * Starts empty, so before any search every asset matches, because contains("") is true for any
     * name.
     */
    private CharSequence constraint = "";

    public void setAssets(ArrayList<TrekObj> assets) {
        this.assets = assets;
        shown = matching(constraint);
        notifyDataSetChanged();
    }

    /**
     * Trims the text and lowercases both sides, then keeps names that contain it. For example, "
     * Van " matches "Delivery VAN 2". Returns a new list and leaves assets untouched.
     */
    private ArrayList<TrekObj> matching(CharSequence text) {
        String part = text.toString().trim().toLowerCase(Locale.getDefault());
        ArrayList<TrekObj> result = new ArrayList<>();
        for (TrekObj asset : assets) {
            if (asset.name.toLowerCase(Locale.getDefault()).contains(part)) {
                result.add(asset);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public TrekObj getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.asset_item, parent, false);
        TrekObj asset = getItem(position);
        ((TextView) view.findViewById(R.id.asset_item_name)).setText(asset.name);
        ((TextView) view.findViewById(R.id.asset_item_speed)).setText(asset.speed + " km/h");
        ((TextView) view.findViewById(R.id.asset_item_time)).setText(formatTime(asset.positionTime));

        ImageView icon = (ImageView) view.findViewById(R.id.asset_item_icon);
        String type = asset.icon;
        // Checks run in this order and the first match wins: "motorcycle" gives the bike drawable,
        // any of the boat words gives the boat drawable, and anything else gives the car drawable.
        if (type.contains("motorcycle")) {
            icon.setImageResource(R.drawable.icon_bike);
        } else if (type.contains("boat") || type.contains("liner") || type.contains("steamer") || type.contains("yatch")) {
            icon.setImageResource(R.drawable.icon_boat);
        } else {
            icon.setImageResource(R.drawable.icon_car2);
        }
        return view;
    }

    // Server time is GMT; shown in the device's zone as the asset screen shows it.
    private String formatTime(String positionTime) {
        // Parsed as GMT, but the output format has no zone set, so it prints in the device's
        // default zone. A GMT time of 10:00 shows as 12:00 on a device two hours ahead.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        input.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return new SimpleDateFormat("dd/MM/yyyy' 'HH:mm").format(input.parse(positionTime));
        } catch (ParseException e) {
            // An unparsable time shows as an empty cell, and the rest of the row still renders.
            return "";
        }
    }

    @Override
    public Filter getFilter() {
        // performFiltering does no work and only passes the text along. publishResults stores it
        // as the constraint and runs the matching there.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                results.values = text;
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                constraint = (CharSequence) results.values;
                shown = matching(constraint);
                notifyDataSetChanged();
            }
        };
    }
}
