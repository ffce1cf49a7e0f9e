/*
 * Activity that only sets the trophy layout as its content when created.
 */
package com.callevik.quizonline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Trophy extends AppCompatActivity{
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.trophy);

	}
}
