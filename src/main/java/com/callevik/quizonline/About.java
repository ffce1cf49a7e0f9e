/*
 * Shows an about screen as a fragment: it inflates the about layout, labels it with the app's
 * version, and routes taps on its two buttons to one click handler. That handler either opens a
 * mail composer with a preset subject through a chooser, or opens a discussion page in a browser.
 */
package com.callevik.quizonline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class About extends Fragment implements View.OnClickListener {

	public About() {
	}

	@Override
	public View onCreateView (LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.about, null);
		TextView version = v.findViewById(R.id.txtAboutTitle);
		version.setText(getString(R.string.version) + " " + QuizApp.clientVersionName);
		v.findViewById(R.id.aboutWrite).setOnClickListener(this);
		v.findViewById(R.id.aboutDiscuss).setOnClickListener(this);
		return v;
	}

	public void onClick(View view) {
		Intent emailIntent;
		// Dispatches on the tapped view's id; any other id falls through the switch and does
		// nothing.
		switch(view.getId()) {
			case R.id.aboutWrite:
				emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto","feedback@mail.example",null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "IQ Quiz online");
				startActivity(Intent.createChooser(emailIntent, getString(R.string.sendLetter)));				
				break;
			case R.id.aboutDiscuss:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://4pda.ru/forum/index.php?showtopic=274432"));
				startActivity(browserIntent);
                break;
		}
	}
}
