package com.callevik.quizonline.utils;

import android.content.Context;
import android.util.TypedValue;

public class Views {

	/*
     * Converts density independent pixels to pixels
     *
     * @param context
     * @param dip value to convert
     * @return int in px
     */
	public static int dipToPixels(Context context, float dip) {
	  //Convert the dps to pixels, based on display metrics
	  return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
	
}
