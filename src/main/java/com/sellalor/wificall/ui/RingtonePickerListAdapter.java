/*
 * A single-choice ringtone picker: an ArrayAdapter of NotificationsSettingsScreen.RingToneInfo
 * rows, each drawn with a radio button and a name. selectedIndex marks the one checked row.
 * Tapping a row or its radio button stops any running preview, plays that row's ringtone on the
 * ring stream, saves the position and redraws the list so only that row stays checked.
 * stopRingTonePlay lets the owner end a preview, and the selectedIndex getter and setter let it
 * read or preset the choice.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;

public class RingtonePickerListAdapter extends ArrayAdapter<NotificationsSettingsScreen.RingToneInfo> {

	private static final String TAG = "SmartChat::RingtonePickerListAdapter";

	/**
	 * -1 means nothing is chosen; getView may then claim the first row it draws, depending on the
	 * stored ringtone setting.
	 */
	private int selectedIndex = -1;

	/**
	 * The last previewed ringtone, kept so the next tap or stopRingTonePlay can stop it.
	 */
	private Ringtone ringtone = null;

	public RingtonePickerListAdapter(Context context) {
		super(context, R.layout.settings_list_item_ringtone_picker);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		KinLog.d(TAG, "getView() : position : " + position);

		final ViewHolder holder;
		View result = convertView;

		// Recycled rows reuse the ViewHolder stored in the view's tag; new rows are inflated and
		// tagged.
		if (result == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.settings_list_item_ringtone_picker,
					parent, false);
			result.setTag(holder);
		} else {
			holder = (ViewHolder) result.getTag();
		}

		final NotificationsSettingsScreen.RingToneInfo ringTonePreference = getItem(position);

		// The child views are looked up on every call, so the holder is refreshed on recycled rows
		// as well.
		holder.ringtonePickerLayout = (RelativeLayout) result
				.findViewById(R.id.ringtone_picker_layout);
		holder.ringtonePickerRadioButton = (RadioButton) result
				.findViewById(R.id.ringtone_picker_radio_button);
		holder.ringtonePickerText = (TextView) result
				.findViewById(R.id.ringtone_picker_text);

		holder.ringtonePickerText.setText(ringTonePreference.ringtoneName);
		final String ringtonePrefUri = ringTonePreference.ringtoneUri;

		// The stored notification ringtone setting, with an empty string as the default when it is
		// unset.
		String ringtoneUri = NgnEngine.getInstance().getConfigurationService()
				.getString("NOTIFICATION_SETTINGS_RINGTONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

		// With no stored ringtone, the first item drawn becomes the selection
		if (selectedIndex < 0 && ringtoneUri != null && ringtoneUri.isEmpty()) {
			// After this, selectedIndex is non-negative, so this branch does not run again unless
			// setSelectedIndex moves it back below zero.
			holder.ringtonePickerRadioButton.setChecked(true);
			selectedIndex = position;
		} else if (position == selectedIndex) {
			holder.ringtonePickerRadioButton.setChecked(true);
		} else {
			holder.ringtonePickerRadioButton.setChecked(false);
		}

		// A final copy, so the click listeners below can check this row's button.
		final RadioButton ringtonePickerRadioButtonTemp = holder.ringtonePickerRadioButton;
		holder.ringtonePickerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ringtonePickerRadioButtonTemp.setChecked(true);
				// The previous preview must be stopped before the field is overwritten; otherwise
				// it would keep playing with no reference left to stop it.
				stopRingTonePlay();

				Uri ringtoneUri = Uri.parse(ringtonePrefUri);
				// getRingtone returns null for a URI it cannot play; in that case nothing plays,
				// but the selection still moves to this row.
				ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);

				if (ringtone != null) {
					ringtone.setStreamType(AudioManager.STREAM_RING);
					ringtone.play();
				}

				selectedIndex = position;
				// Redraws every visible row so the previously checked button is cleared.
				notifyDataSetChanged();
			}
		});

		// The radio button handles its own clicks, so it repeats the row's click behaviour.
		holder.ringtonePickerRadioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ringtonePickerRadioButtonTemp.setChecked(true);
				stopRingTonePlay();

				Uri ringtoneUri = Uri.parse(ringtonePrefUri);
				ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);

				if (ringtone != null) {
					ringtone.setStreamType(AudioManager.STREAM_RING);
					ringtone.play();
				}

				selectedIndex = position;
				notifyDataSetChanged();
			}
		});

		return result;
	}

	/**
	 * Stop playing the ringtone currently being previewed.
	 * 
	 */
	public void stopRingTonePlay() {
		KinLog.d(TAG, "stopRingTonePlay");
		if (ringtone != null) {
			ringtone.stop();
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Presetting a value of zero or more turns off the first-drawn-row fallback in getView.
	 */
	public void setSelectedIndex(int Position) {
		selectedIndex = Position;
	}

	private static class ViewHolder {
		RelativeLayout ringtonePickerLayout;
		RadioButton ringtonePickerRadioButton;
		TextView ringtonePickerText;
	}

}
