/*
 * Supplies one list row per user. Each row is inflated from the layout id given to the
 * constructor, and its name, card, class and type text views are filled from that user.
 */
package com.example.m3kaoqin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class userAdapter extends ArrayAdapter<user>{
     private int resourceId;
     public userAdapter(Context context, int textViewResourceId, List<user> objects) {
		super(context, textViewResourceId,objects);
		// Kept so getView can inflate the same row layout that was passed to the superclass.
		resourceId=textViewResourceId;
	}
     @Override
 	  public View getView(int position, View convertView, ViewGroup parent) {
 		user us=getItem(position);
 		// convertView is not reused, so each call inflates a new row; with a null parent, the
 		// root's layout params are not applied.
 		View view=LayoutInflater.from(getContext()).inflate(resourceId, null);
 		TextView Name=(TextView)view.findViewById(R.id.name);
 		Name.setText(us.getName());
 		TextView Card=(TextView)view.findViewById(R.id.card);
 		Card.setText(us.getCard());
 		TextView className=(TextView)view.findViewById(R.id.className);
 		className.setText(us.getCn());
 		TextView type=(TextView)view.findViewById(R.id.type);
 		// Type 1 shows 老师 (teacher); every other value, e.g. 0 or 2, shows 小朋友 (child).
 		type.setText(us.getType()==1?"老师":"小朋友");
 		return view;
 	  }

}
