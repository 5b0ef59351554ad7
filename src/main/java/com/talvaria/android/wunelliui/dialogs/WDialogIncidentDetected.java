/*
 * Shows a full-screen incident prompt and reports the user's choice to the host context, which
 * must implement IncidentDetectedDialogListener. The title, message and incident id come from the
 * arguments set by newInstance. onCreate reads the id, onCreateView fills the views and wires the
 * three buttons, and onActivityCreated plays the entry animations. Each button goes through
 * dismissWithChoice with a fixed code (0 cancel, 1 call me, 2 emergency), which animates out and
 * then calls the listener before dismissing. The dialog is made non-cancelable, so a back press or
 * an outside touch doesn't close it.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliui.widgets.WTextView;

public class WDialogIncidentDetected extends DialogFragment {
	/**
	 * Read from the arguments, so each instance reports its own id.
	 */
	private String incidentId;
	/**
	 * Always the host context, cast again on each attach.
	 */
	private IncidentDetectedDialogListener listener;
	private WTextView titleView;
	private WTextView messageView;
	private WTextView cancelButton;
	private WTextView emergencyButton;
	private WTextView callMeButton;
	/**
	 * A value of -1 keeps the layout's gravity; any other value is applied to the message in
	 * onCreateView, so setMessageAlignment has to be called before the view is created.
	 */
	private int messageAlignment = -1;

	/**
	 * The emergency flag decides whether the emergency button is shown or set to GONE.
	 */
	@SuppressWarnings("ResourceType")
	public static WDialogIncidentDetected newInstance(String id, String title, String message, boolean shouldShowEmergency) {
		WDialogIncidentDetected fragment = new WDialogIncidentDetected();
		Bundle args = new Bundle();

		args.putString("dialog-title", title);
		args.putString("dialog-message", message);
		args.putBoolean("dialog-showemergency", shouldShowEmergency);

		fragment.setArguments(args);
		// The id is put in the arguments, so it survives with the fragment's saved
		// state the way the title and message do.
		args.putString("dialog-incidentid", id);

		// Cancelable isn't super-necessary since the dialog has a Cancel option, but it doesn't
		// hurt to have it.
		fragment.setCancelable(false);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		final View top = getView().findViewById(R.id.wdialogincident_faded_layout);
		final View box = getView().findViewById(R.id.wdialogincident_box_layout);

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
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that doesn't implement the interface fails here, with a message naming the
			// context.
			listener = (IncidentDetectedDialogListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement IIncidentDetectedDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, so the field is set again when the fragment is recreated from saved
		// state.
		incidentId = getArguments().getString("dialog-incidentid");

		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Transparent background for the window
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View v = inflater.inflate(R.layout.wdialog_incident_detected, container);
		titleView = (WTextView) v.findViewById(R.id.wdialogincident_title);
		titleView.setText(getArguments().getString("dialog-title"));

		messageView = (WTextView) v.findViewById(R.id.wdialogincident_message);
		messageView.setText(getArguments().getString("dialog-message"));
		// For example, passing Gravity.CENTER before showing centres the message, while the
		// default of -1 leaves it untouched.
		if (messageAlignment != -1) {
			messageView.setGravity(messageAlignment);
		}

		// Cancel button
		cancelButton = (WTextView) v.findViewById(R.id.wdialogincident_btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choice code 0; the listener receives the stored incidentId, not a value captured
				// here.
				dismissWithChoice(incidentId, 0);
			}
		});

		// Call Me button
		callMeButton = (WTextView) v.findViewById(R.id.wdialogincident_btn_callme);
		callMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choice code 1.
				dismissWithChoice(incidentId, 1);
			}
		});

		// Emergency button
		emergencyButton = (WTextView) v.findViewById(R.id.wdialogincident_btn_emergency);
		// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
		emergencyButton.setVisibility(getArguments().getBoolean("dialog-showemergency") ? View.VISIBLE : View.GONE);
		emergencyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choice code 2, only reachable when the button was shown.
				dismissWithChoice(incidentId, 2);
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Adds a marker, keyed and valued by the class's simple name, before the superclass saves
		// its state.
		bundle.putString(WDialogIncidentDetected.class.getSimpleName(), WDialogIncidentDetected.class.getSimpleName());

		super.onSaveInstanceState(bundle);
	}

	public void setMessageAlignment(int messageAlignment) {
		this.messageAlignment = messageAlignment;
	}

	/**
	 * The id parameter is unused; the incidentId field is what gets reported.
	 */
	private void dismissWithChoice(String id, int choice) {
		final View top = getView().findViewById(R.id.wdialogincident_faded_layout);
		final View box = getView().findViewById(R.id.wdialogincident_box_layout);
		// Holds the 0, 1 or 2 code from the clicked button for the animation callback.
		final int result_choice = choice;

		// Don't animate on rotation dialog-pushing
		if (top.getTag() == null) {
			Animation bgAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_bg_out);
			Animation boxAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_box_out);
			top.startAnimation(bgAnim);
			box.startAnimation(boxAnim);

			// Send the result
			boxAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The callback and dismiss wait for the box animation to end, so the listener
					// hears the choice only after the dialog has animated out.
					listener.onIncidentChoice(incidentId, result_choice);
					dismiss();
				}
				
				@Override public void onAnimationRepeat(Animation animation) { }
			});
		} else {
			// Without animation, the choice is reported at once and then the dialog is dismissed.
			listener.onIncidentChoice(incidentId, result_choice);
			dismiss();
		}
	}

	/**
	 * Receives the incident id and the choice code, which is 0, 1 or 2.
	 */
	interface IncidentDetectedDialogListener {
		void onIncidentChoice(String id, int choice);
	}

}
