/*
 * Lists conversations in alphabetical sections and supports fast-scroll section jumps. getView
 * shows a header row as a single upper-cased letter, and it passes every other row to
 * ConversationListUtil.setAdapterView, whose returned view is the one used. addIndex must run
 * before the section methods: it records the first list position for each leading character and
 * builds the sorted section array, with "#" moved to the end. getPositionForSection reads both of
 * those, and getSectionForPosition returns 0 for every position.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ui.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class AllConversationAdapter extends ArrayAdapter<NgnConversations> implements SectionIndexer {

    private static final String TAG = "SmartChat::AllConversationAdapter";

    private LayoutInflater mLayoutInflater;
    private FragmentManager mFragmentManager;

    public AllConversationAdapter(Context context, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
        super(context, R.layout.conversation_list_item_layout);
        KinLog.i(TAG, "AllConversationAdapter()");

        alphaIndexer =  new CaseInsensitiveMap();
        mLayoutInflater = layoutInflater;
        mFragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KinLog.d(TAG, "getView() position " + position);

        if (convertView == null) {
            LayoutInflater mInflater = 
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.conversation_list_item_layout, parent, false);
        }

        final NgnConversations conversationItem  = getItem(position);

        TextView searchAlphText = (TextView)convertView.findViewById(R.id.search_alphabet);
        RelativeLayout list = (RelativeLayout) convertView.findViewById(R.id.list);

        searchAlphText.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

		// isHeader equal to 0 marks a section header; its snippet text becomes the letter, and the
		// conversation layout is hidden.
		if(conversationItem.isHeader == 0) {
			searchAlphText.setVisibility(View.VISIBLE);
			searchAlphText.setText(conversationItem.searchSnippet.toUpperCase());
			list.setVisibility(View.GONE);
			convertView.setBackgroundDrawable(
				this.getContext().getResources()
					.getDrawable(R.drawable.section_header_background));
		} else {
			convertView.setBackgroundColor(
		        this.getContext().getResources().getColor(conversationItem.rowColor));
			// The returned view replaces convertView, so the helper decides which view is finally
			// shown.
			convertView = ConversationListUtil.setAdapterView(getContext(), position, convertView, parent, this, mFragmentManager, mLayoutInflater);
		}

        return convertView;
    }

    /**
     * Maps each leading character to the first list position that starts with it; sections holds
     * the same keys in display order.
     */
    private final CaseInsensitiveMap alphaIndexer;
    private String[] sections;

    @Override
    public int getPositionForSection(int section) {
        // A section past the end is clamped to the last section's position.
        if ( sections.length <= section ) {
            return alphaIndexer.get( sections[sections.length - 1] );
        }
        return alphaIndexer.get( sections[section] ); // returns the position
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        KinLog.i(TAG, "getSections");
        return sections;
    }

    public void addIndex(final ArrayList<String> objects) 
    {
        KinLog.i(TAG, "addIndex");

        @SuppressWarnings("rawtypes")
        ArrayList myElements = objects;
        int size = myElements.size();
        int i;
        alphaIndexer.clear();
        // Walking from the end lets earlier indexes overwrite later ones, so each key keeps its
        // smallest position. Example: ["#1","Ann","Bob","Ben"] gives # to 0, A to 1 and B to 2.
        for(i=size-1; i>=0; i--){
            String element = (String) myElements.get(i);
            alphaIndexer.put(element.substring(0, 1),Integer.valueOf(i));
        }

        Set<String> keys = alphaIndexer.keySet();

        Iterator<?> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        while (it.hasNext())
        {
            String key = (String)it.next();
            keyList.add(key);
        }
        Collections.sort(keyList);
        // move the "#" section to the end of the list
        if( "#".equals(keyList.get(0)) )
        {
            String temp = keyList.get(0);
            for(i=0; i<keyList.size()-1; i++)
            {
                keyList.set(i, keyList.get(i+1));
            }
            keyList.set(i, temp);
        }
        sections = new String[keyList.size()];
        KinLog.d(TAG, "section length = " + sections.length);
        keyList.toArray(sections);
    }
}
