/*
 * Shows a full-screen, transparent processing dialog whose message comes from the arguments set by
 * newInstance(String) or, later, from updateFeedback. The no-argument factory sets no arguments,
 * so onCreateView leaves the layout's default message in place. The same happens when the stored
 * message is null or only whitespace. onActivityCreated plays the entry animations on the faded
 * layer and the box unless the faded layer carries a tag.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliutilities.StringUtils;

/**
 * A processing dialog that optionally displays a custom message
 */
public class WDialogProcessing extends DialogFragment {
	/**
	 * Create a new instance with no custom message
	 */
	public static WDialogProcessing newInstance() {
		// No arguments bundle is set, so getArguments() returns null and onCreateView keeps the
		// default message.
		WDialogProcessing frag = new WDialogProcessing();
		return frag;
	}
	
	/**
	 * Create a new instance with a custom message
	 */
	public static WDialogProcessing newInstance(String message) {
		WDialogProcessing frag = new WDialogProcessing();
		Bundle args = new Bundle();

		// Read back in onCreateView, and kept with the fragment when it is recreated.
		args.putString("dialog-message", message);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		final View top = getView().findViewById(R.id.wdialog_processing_faded_layout);
		final View box = getView().findViewById(R.id.wdialog_processing_box_layout);

		// Don't animate on rotation dialog-pushing
		if (top.getTag() == null) {
			if (top.getVisibility() != View.GONE) {
				top.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_bg_in));
			}

			if (box.getVisibility() != View.GONE) {
				box.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_box_in));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background leaves the layout's faded layer as the only dimming.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View v = inflater.inflate(R.layout.wdialog_processing, container);
		
		// Arguments are checked for null first because the no-argument factory sets none; a
		// message such as "   " also keeps the default text.
		if (getArguments() != null && !StringUtils.isNullOrWhiteSpace(getArguments().getString("dialog-message"))) {
			TextView messageView = (TextView) v.findViewById(R.id.wdialog_processing_message);
			messageView.setText(getArguments().getString("dialog-message"));
		}

		return v;
	}
	
	public void updateFeedback(String message) {
		// Before the view exists, or after it is gone, getView() is null and the message is
		// dropped, not kept for later.
		if (getView() != null) {
			TextView messageView = (TextView) getView().findViewById(R.id.wdialog_processing_message);
			messageView.setText(message);
		}
	}
}
