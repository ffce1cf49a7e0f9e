/*
 * Shows the bundled help HTML in a WebView that is built in code rather than inflated. The raw
 * resource is read line by line into one string, which is then loaded with no base URL.
 */
package com.callevik.quizonline;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Help extends Fragment
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{        
        // get webview
		WebView webview = new WebView(getActivity());
		webview.getSettings().setDefaultTextEncodingName("utf-8");

	    // get resources
	    Resources res = getResources();
	      
	    // get input streams of help html file
	    BufferedReader in = new BufferedReader(new InputStreamReader(res.openRawResource(R.raw.help)));
	    String line;
	    String buffer = " ";
	    
	    try {
	    	// Lines are joined with no separator, so line breaks from the file are lost, and the
	    	// buffer starts with one space. On an IOException, whatever was read so far is still
	    	// loaded.
	    	while ((line = in.readLine()) != null)
	    		buffer += line;
	    	in.close();
	    } catch (IOException e) {}
	    
        webview.loadDataWithBaseURL(null, buffer, "text/html", "UTF-8", null);
        
        return webview;
    }
}
