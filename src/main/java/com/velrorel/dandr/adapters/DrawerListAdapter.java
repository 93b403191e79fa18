/*
 * Builds each drawer row from a string map with "title", "image" and "counter" keys, and reuses
 * row views through a holder kept in the view's tag. getView inflates the row layout only when no
 * recycled view is given. On every call it re-anchors the thumbnail, title and counter inside
 * their RelativeLayout, fills the text, resolves the image by drawable name, and shows or hides
 * the counter. Fonts and the logged user's role come from the host MainActivity's st field, and
 * one titled entry per role is collapsed out of view.
 */
package com.velrorel.dandr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorel.dandr.R;
import com.velrorel.dandr.base.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerListAdapter extends ArrayAdapter<HashMap<String,String>> {
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated, not on
	 * every rebind.
	 */
	static class ViewHolder {
		ViewGroup thumbnail;
		TextView titleTextView;
		TextView counterTextView;
		ImageView imageView;
	}
	
	Context context;
	int layoutResourceId;
	ArrayList<HashMap<String,String>> values;
	/**
	 * Field initialisers run after the super constructor, so getContext() already returns the
	 * constructor's context here; the adapter must be built with a MainActivity or this cast
	 * throws ClassCastException.
	 */
	MainActivity mActivity = ((MainActivity)getContext());
	
	public DrawerListAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String,String>> values) {
		super(context, layoutResourceId, values);
		this.context = context;
	    this.values = values;
	    this.layoutResourceId = layoutResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;
		ViewHolder holder = null;

		if(rowView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ViewGroup) rowView.findViewById(R.id.thumbnail);
            holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
            holder.counterTextView = (TextView) rowView.findViewById(R.id.counterTextView);
            holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }	    
	    
	    // A key missing from the map gives null for that value.
	    HashMap<String,String> vals = values.get(position);
	    String title   = vals.get("title");
	    String image   = vals.get("image");
	    String counter = vals.get("counter");
	    
	    
	    
	    
	    // Rules are re-added on every bind; addRule overwrites the value for its verb, so repeated
	    // binds of a recycled row do not pile up.
	    RelativeLayout.LayoutParams thumbnailLayoutParams = (RelativeLayout.LayoutParams)holder.thumbnail.getLayoutParams();
	    thumbnailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    holder.thumbnail.setLayoutParams(thumbnailLayoutParams);
	    
	    RelativeLayout.LayoutParams textViewLayoutParams = (RelativeLayout.LayoutParams)holder.titleTextView.getLayoutParams();
	    textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
	    holder.titleTextView.setLayoutParams(textViewLayoutParams);
	    holder.titleTextView.setText(title);
	    holder.titleTextView.setTypeface(mActivity.st.thinType);
	    
	    RelativeLayout.LayoutParams counterTextViewLayoutParams = (RelativeLayout.LayoutParams)holder.counterTextView.getLayoutParams();
	    counterTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    holder.counterTextView.setLayoutParams(counterTextViewLayoutParams);
	    holder.counterTextView.setText(counter);
	    holder.counterTextView.setTypeface(mActivity.st.thinType);
	    
	    // An empty counter hides the badge: "" gives GONE, while "3" shows the text 3.
	    if(counter.equals("")) {
	    	holder.counterTextView.setVisibility(View.GONE);
	    } else {
	    	holder.counterTextView.setVisibility(View.VISIBLE);
	    }
	    
	    // The image value is a drawable name resolved in the app's own package; for example
	    // "ic_home" is looked up as "drawable/ic_home".
	    if(!image.equals("")) {
	    	String resIdString  = "drawable/" + image;
	    	int resId = mActivity.getResources().getIdentifier(resIdString, null, mActivity.getPackageName());
	    	holder.imageView.setImageDrawable(mActivity.getResources().getDrawable(resId));	    	
	    } else {
	    	// Clearing the image stops a recycled row from keeping the icon of the entry it showed
	    	// before.
	    	holder.imageView.setImageDrawable(null);
	    }

	    
	    
	    
	    // a recycled view may come from a hidden entry, 1 pixel high
	    rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    rowView.setVisibility(View.VISIBLE);
	    
	    
	    
	    // Hide the entry that does not apply to the logged user's role
	    if((mActivity.st.loggedIsRepresentative.equals("0") && title.equals("התראות")) ||
	       (mActivity.st.loggedIsRepresentative.equals("1") && title.equals("ניצגי חברה"))) {
			// Which entry is collapsed depends on loggedIsRepresentative being exactly "0" or "1".
			// Any other value, such as the empty string set on logout, hides neither entry.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
	    	rowView.setLayoutParams(param);
	    	rowView.setVisibility(View.GONE);
	    }
	    
	    
	    
	    


	    
	    return rowView;
	}
	
	
    
}
