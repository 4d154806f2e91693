/*
 * A list adapter for file names that inflates a row per position with the name, a checkbox and a
 * play button. It keeps a boolean array of checked states indexed by position. PlayActivity reads
 * that array through isChecked and numChecked for bulk actions and sets it through selectAll. Each
 * row's button starts playback through PlayActivity.play.
 */
package com.zalranor.xxzh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collection;

public class PlayListAdapter extends ArrayAdapter<String> {

	/**
	 * Static and shared, so each new adapter replaces the inflater every instance uses.
	 */
	private static LayoutInflater inflater =null;
	
	PlayActivity mContext;
	boolean[] itemChecked;
	
	public PlayListAdapter(PlayActivity context, int resource) {
		 super(context, resource);
		 
		 mContext = context;
		 inflater = context.getLayoutInflater();		
	}
	
	@Override
	public void addAll(Collection<? extends String> collection) {
		super.addAll(collection);
		
		// Checked states are reset by addAll for every item held and kept in step by remove; items
		// added any other way leave the array out of step, and getView would index past it.
		itemChecked = new boolean[getCount()];
	}

	@Override
	public void remove(String object) {
		int position = getPosition(object);
		super.remove(object);
		// The rows below the removed one move up, and their checked states with them.
		if (position >= 0 && itemChecked != null) {
			// For example, states [a, b, c] with position 1 removed copy a, then c, giving [a, c].
			boolean[] rest = new boolean[itemChecked.length - 1];
			System.arraycopy(itemChecked, 0, rest, 0, position);
			System.arraycopy(itemChecked, position + 1, rest, position, rest.length - position);
			itemChecked = rest;
		}
	}
	
	public class Holder {
		TextView tv;
		ImageButton ib;	
		CheckBox cb;
	}

	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		Holder holder = new Holder();

	    // A fresh row is inflated on every call, so each checkbox listener writes only to its own
	    // position.
	    View rowView = inflater.inflate(R.layout.playback_item, null);
	    
	    holder.tv = (TextView) rowView.findViewById(R.id.textViewFileName);
	    holder.cb = (CheckBox) rowView.findViewById(R.id.checkBox);
	    holder.ib = (ImageButton) rowView.findViewById(R.id.imageButtonPlay);		    
	    
	    holder.tv.setText(getItem(position));
	    holder.cb.setChecked(itemChecked[position]);
	    
	    holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the user's toggle back, so the state survives the row being redrawn.
				itemChecked[position] = isChecked;
				
			}
		});
	    
	    holder.ib.setOnClickListener(new View.OnClickListener() {				
    		@Override
    		public void onClick(View v) {
    			mContext.play(getItem(position));					
    		}
    	});	
	    
	    return rowView;
	}
	
	public void selectAll(boolean checked){
		if (itemChecked != null) {
			for (int i = 0; i< itemChecked.length; i++)
				itemChecked[i] = checked;	
		}		
	}
	
	public boolean isChecked(int position){
		// There is no bounds check; the position must be below the count from the last addAll.
		return itemChecked[position];
	}
	
	public int numChecked(){
		// Returns 0 before the first addAll, when no array exists yet.
		int num = 0;
		if (itemChecked != null){
			for (int i = 0; i< itemChecked.length; i++)
				if (itemChecked[i])
					num ++;
		}
		return num;
	}
}
