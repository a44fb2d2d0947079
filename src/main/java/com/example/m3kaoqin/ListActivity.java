/*
 * Lists every row of the user table and shows how many there are. onCreate reads all rows through
 * the shared helper in MainActivity.dbh and turns each row into a user object. It then hands the
 * list to userAdapter for display. Last, it sets the count text and a back link that finishes the
 * activity.
 */
package com.example.m3kaoqin;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends Activity{
	 private List<user> lu=new ArrayList<user>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_list);  
		// MainActivity.dbh must already be set when this activity starts.
		SQLiteDatabase db = MainActivity.dbh.getWritableDatabase();
        Cursor cs = db.query("user", null, null, null, null, null, null);
        // On an empty table moveToFirst returns false, so the loop is skipped and the count shows
        // 0.
        if(cs.moveToFirst()){
        	do{
        	 // The Uid column is not read; Usertype becomes the user's type.
        	 user us=new user(cs.getInt(cs.getColumnIndex("id")),
        			          cs.getString(cs.getColumnIndex("Name")),
        			          cs.getString(cs.getColumnIndex("Card")),
        			          cs.getString(cs.getColumnIndex("Class")),
        			          cs.getInt(cs.getColumnIndex("Usertype")));
        	 lu.add(us);
        	}while(cs.moveToNext());
        }
       cs.close();  
	   ListView lv=(ListView)this.findViewById(R.id.lv);
	   userAdapter ua=new userAdapter(this, R.layout.listview_item,lu);
	   lv.setAdapter(ua);
	   TextView goback=(TextView)this.findViewById(R.id.goback);
	   goback.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			finish();
		}
	   });
	   TextView rs=(TextView)this.findViewById(R.id.rs);
	   // The count is the number of rows read, e.g. three rows give "总人数:3".
	   rs.setText("总人数:"+lu.size());
	}
	
	
}
