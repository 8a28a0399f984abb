/*
 * Shows proxy entries in a Spinner using the platform simple_spinner_item TextView. Each entry's
 * country label is drawn with its flag to the left, in both the closed view and the dropdown rows.
 */
package com.zenvalia.vpn.montok.browser.ProxyUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProxySpinnerAdapter extends ArrayAdapter<BDProxyItem> {
    public ProxySpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
    }

    public void initProxyList(ArrayList<BDProxyItem> proxyList) {
        // Appends to any entries already present, so a second call duplicates the list.
        addAll(proxyList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        BDProxyItem item = getItem(position);
        view.setText(item.getCountryName());
        // A flag id of 0 leaves the left slot empty; the disabled entry (code "0") shows flag_0.
        view.setCompoundDrawablesWithIntrinsicBounds(item.getCountryFlag(), 0, 0, 0);
        // The padding is in pixels and sets the gap between the flag and the text.
        view.setCompoundDrawablePadding(10);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Same styling as getView, so the dropdown rows match the closed spinner.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        BDProxyItem item = getItem(position);
        view.setText(item.getCountryName());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getCountryFlag(), 0, 0, 0);
        view.setCompoundDrawablePadding(10);
        return view;
    }
}
