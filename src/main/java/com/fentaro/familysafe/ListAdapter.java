package com.fentaro.familysafe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row an event: its text and, below it, its date.
 */
public class ListAdapter extends ArrayAdapter<Event> {

	public ListAdapter(Context context, int resourceId, ArrayList<Event> events) {
		super(context, resourceId, events);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		Event event = getItem(position);
		row.setText(event.getName() + "\n" + event.getDateTimeString());
		return row;
	}
}
