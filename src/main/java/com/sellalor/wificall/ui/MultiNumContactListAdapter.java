/*
 * Shows a list of phone numbers, each row pairing a reformatted number with the type label at the
 * same index in a parallel list. Rows reuse their views through a ViewHolder kept in the view's
 * tag.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;

/**
 * Adapter to hold the Contact number & its type.
 */
public class MultiNumContactListAdapter extends BaseAdapter {
	
	private static final String TAG = "SmartChat::ContactNumListAdapter";
	private ArrayList<String> menuItem1 = new ArrayList<String>();
	private ArrayList<String> menuItem2;
	
	/**
	 * Keeps the caller's two lists by reference rather than copying them. The type list must be at
	 * least as long as the number list, because getCount uses the number list alone.
	 */
	public MultiNumContactListAdapter(Context context, ArrayList<String> contNumbers, ArrayList<String> conType) {
		menuItem1.clear();
		menuItem1 = contNumbers;
		menuItem2 = new ArrayList<String>();
		menuItem2.clear();
		menuItem2 = conType;
	}
	
    /**
     * Caches the two text views so recycled rows skip findViewById.
     */
    private class ViewHolder {
    	TextView text1;
        
        TextView text2;   
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        KinLog.i(TAG, "Enter getView");
      ViewHolder holder;
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.textview_for_contact_number_list, null);
        
        holder = new ViewHolder();
        holder.text1 = (TextView) convertView.findViewById(R.id.listTextView1);
        holder.text2 = (TextView) convertView.findViewById(R.id.listTextView2);
        convertView.setTag(holder);
      }  
      else {
        holder = (ViewHolder) convertView.getTag();
      }
      // The number shown is UIUtils.reformatString's output, not the raw string.
      UIUtils utilObj = new UIUtils();
      holder.text1.setText(utilObj.reformatString(menuItem1.get(position)));
      holder.text2.setText(menuItem2.get(position));
      
      return convertView;
    }

  public int getCount() { 
    return menuItem1.size();
  }

  /**
   * Returns the position itself rather than the number string, as getItemId does.
   */
  public Object getItem(int position) {
    return position;
  }

  public long getItemId(int position) {
    return position;
  }
}
