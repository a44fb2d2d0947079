/*
 * A TextView subclass whose only constructor passes the context straight to TextView.
 */
package com.example.m3kaoqin;

import android.content.Context;
import android.widget.TextView;

public class ArtTextView extends TextView{

    public ArtTextView(Context context) {
        super(context);
    }

    private void init(Context context) {
    }

}
