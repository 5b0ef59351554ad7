/*
 * A plain dialog offering four snooze lengths and a cancel. Every button is routed to onClick,
 * which dismisses the dialog and then reports an absolute time in milliseconds to the listener.
 * That time is Calendar.INSTANCE.currentTime() plus the chosen length, and cancel reports 0.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliutilities.Calendar;

public class WDialogSnoozeAutostart extends Dialog implements View.OnClickListener {

	/**
	 * May be null, in which case a click only dismisses the dialog.
	 */
	private final DialogSnoozeListener snoozeListener;

	public WDialogSnoozeAutostart(Context context, DialogSnoozeListener listener) {
		super(context, R.style.custom_dialog_theme);
		snoozeListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Dismissed before the listener runs, whichever view was clicked.
		dismiss();

		if (snoozeListener != null) {
			int buttonClicked = v.getId();
			if (buttonClicked == R.id.wdialog_snooze_5minutes) {
				// 300000 ms is 5 × 60 × 1000; a current time of 1000 gives 301000.
				snoozeListener.onSnoozeSelected(Calendar.INSTANCE.currentTime() + 300000L);
			} else if (buttonClicked == R.id.wdialog_snooze_30minutes) {
				// 1800000 ms is 30 × 60 × 1000.
				snoozeListener.onSnoozeSelected(Calendar.INSTANCE.currentTime() + 1800000L);
			} else if (buttonClicked == R.id.wdialog_snooze_2hours) {
				// 7200000 ms is 2 × 60 × 60 × 1000.
				snoozeListener.onSnoozeSelected(Calendar.INSTANCE.currentTime() + 7200000L);
			} else if (buttonClicked == R.id.wdialog_snooze_4hours) {
				snoozeListener.onSnoozeSelected(Calendar.INSTANCE.currentTime() + 14400000L);
			} else if (buttonClicked == R.id.wdialog_snooze_cancel) {
				// Cancel reports 0 instead of a future time.
				snoozeListener.onSnoozeSelected(0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wdialog_snooze_autostart);

		// All five buttons share this dialog as their click listener and are told apart by view id
		// in onClick.
		findViewById(R.id.wdialog_snooze_5minutes).setOnClickListener(this);
		findViewById(R.id.wdialog_snooze_30minutes).setOnClickListener(this);
		findViewById(R.id.wdialog_snooze_2hours).setOnClickListener(this);
		findViewById(R.id.wdialog_snooze_4hours).setOnClickListener(this);
		findViewById(R.id.wdialog_snooze_cancel).setOnClickListener(this);
	}

	public interface DialogSnoozeListener {
		void onSnoozeSelected(long time);
	}
}
