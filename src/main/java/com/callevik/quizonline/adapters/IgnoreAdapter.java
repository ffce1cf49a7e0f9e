/*
 * Shows a list of Ignore entries, one row per entry, each with its login in a font loaded from
 * assets and a checkbox. A checkbox tagged with a login writes its state back into the same list
 * object the caller passed in, so the caller sees the choices by reading that list afterwards.
 */
package com.callevik.quizonline.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callevik.quizonline.R;
import com.callevik.quizonline.model.Ignore;

import java.util.ArrayList;

public class IgnoreAdapter extends ArrayAdapter<Ignore> implements CompoundButton.OnCheckedChangeListener {

    private final Activity context;

    private ArrayList<Ignore> items;

    private Typeface tf;

    public IgnoreAdapter(Activity ctx, ArrayList<Ignore> objects) {
        super(ctx, R.layout.ignore, objects);
        this.context = ctx;
        this.items = objects;
        // The font is loaded once per adapter and shared by every row.
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/cgothic.TTF");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused.
        View ignoreView = context.getLayoutInflater().inflate(R.layout.ignore, null, true);
        TextView login = ignoreView.findViewById(R.id.txtIgnoreLogin);
        login.setText(items.get(position).login);
        login.setTypeface(tf);
        CheckBox check = ignoreView.findViewById(R.id.checkIgnore);
        check.setTag(items.get(position).login);
        check.setOnCheckedChangeListener(this);
        return ignoreView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // Every entry whose login matches is updated, so duplicate logins change together.
        String login = buttonView.getTag().toString();
        // a checked box stores 0, an unchecked one stores 1
        for (Ignore i : items)
            if (i.login.equals(login))
                i.ignore = checked ? 0 : 1;
    }
}
