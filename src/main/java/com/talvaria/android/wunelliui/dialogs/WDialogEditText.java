/*
 * Shows a full-screen, frameless dialog with one text field and positive and negative buttons,
 * built from arguments stored by newInstance, and reports the field's text to an
 * EditTextDialogListener. onAttach picks the listener unless setListener already supplied one,
 * onCreateView fills the views from the arguments, and onActivityCreated plays the entry
 * animations. Either button goes through dismissWithResult, which reads the text, animates out,
 * and only then calls the listener and dismisses. A cancel reports the current text with false and
 * no exit animation.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliui.widgets.WEditText;
import com.talvaria.android.wunelliui.widgets.WTextView;

public class WDialogEditText extends DialogFragment {
	private static final String TAG = WDialogEditText.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance; newInstance clears it, and onAttach uses it as
	 * the listener in place of the host context when it is non-null.
	 */
	private static Fragment pendingListenerFragment;
	/**
	 * Set by setListener or by onAttach; onAttach only fills it while it is still null, so a
	 * listener set before attaching is kept.
	 */
	private EditTextDialogListener listener;
	private WEditText editText;
	private WTextView negativeButton;
	private WTextView positiveButton;
	private int messageAlignment = -1;


	/**
	 * Stores the four strings under fixed keys that onCreateView reads back, so they are kept in
	 * the arguments when the fragment is recreated.
	 */
	@SuppressWarnings("ResourceType")
	public static WDialogEditText newInstance(String title, String editTextDefault, String positiveButton, String negativeButton) {
		WDialogEditText frag = new WDialogEditText();
		Bundle args = new Bundle();

		args.putString("dialog-title", title);
		args.putString("dialog-edittext", editTextDefault);
		args.putString("dialog-positive", positiveButton);
		args.putString("dialog-negative", negativeButton);

		frag.setArguments(args);

		// Clearing the static means a new dialog falls back to its host context in onAttach unless
		// the field is set again.
		pendingListenerFragment = null;

		return frag;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		final View top = getView().findViewById(R.id.wdialogedittext_faded_layout);
		final View box = getView().findViewById(R.id.wdialogedittext_box_layout);

		// Don't animate on rotation dialog-pushing
		if (top.getTag() == null) {
			// Views set to GONE are skipped, so no entry animation runs on a view that isn't laid
			// out.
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
		if (listener == null) {
			try {
				if (pendingListenerFragment == null) {
					listener = (EditTextDialogListener) context;
				} else {
					listener = (EditTextDialogListener) pendingListenerFragment;
				}
			} catch (ClassCastException e) {
				// The message names the context even when the failed cast was of
				// pendingListenerFragment.
				throw new ClassCastException(context.toString() + " must implement IEditTextDialogListener");
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// When the dialog is cancelled, the text typed so far is reported with result false.
		listener.onEditTextResult(editText.getText().toString(), false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No frame and a no-title theme, so the layout's own faded layer and box make up the
		// visible dialog.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root becomes getView(), which onActivityCreated and dismissWithResult
		// search for the animated layouts.
		View v = inflater.inflate(R.layout.wdialog_edittext, container);

		editText = (WEditText) v.findViewById(R.id.wdialogedittext_edittext);
		editText.setVisibility(View.VISIBLE);
		editText.setText(getArguments().getString("dialog-edittext"));

		positiveButton = (WTextView) v.findViewById(R.id.wdialogedittext_positive);
		positiveButton.setText(getArguments().getString("dialog-positive"));
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissWithResult(true);
			}
		});

		negativeButton = (WTextView) v.findViewById(R.id.wdialogedittext_negative);
		negativeButton.setText(getArguments().getString("dialog-negative"));
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissWithResult(false);
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Puts a marker, keyed and valued by the class's simple name, into the saved state before
		// the superclass saves its own.
		bundle.putString(WDialogEditText.class.getSimpleName(), WDialogEditText.class.getSimpleName());

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The window resizes when the soft keyboard appears, so the field and buttons stay above
		// it.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		super.onViewCreated(view, savedInstanceState);
	}

	public void setMessageAlignment(int messageAlignment) {
		this.messageAlignment = messageAlignment;
	}


	private void dismissWithResult(final boolean result) {
		final View top = getView().findViewById(R.id.wdialogedittext_faded_layout);
		final View box = getView().findViewById(R.id.wdialogedittext_box_layout);
		// The text is captured at the tap, so a change during the exit animation doesn't reach the
		// listener.
		final String result_editTextValue = editText.getText().toString();

		// Don't animate on rotation dialog-pushing
		if (top.getTag() == null) {
			// Animate it
			Animation bgAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_bg_out);
			Animation boxAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_box_out);
			top.startAnimation(bgAnim);
			box.startAnimation(boxAnim);

			// Send the result
			boxAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The result is delivered only after the box animation ends, and dismiss
					// follows the callback.
					listener.onEditTextResult(result_editTextValue, result);
					dismiss();
				}
				
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationStart(Animation animation) { }
			});
		} else {
			// Without animation, the listener is called at once, before dismiss.
			listener.onEditTextResult(result_editTextValue, result);
			dismiss();
		}
	}

	public void setListener(EditTextDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Gets the field text, with true for the positive button and false for the negative button or
	 * a cancel.
	 */
	interface EditTextDialogListener {
        void onEditTextResult(String value, boolean result);
    }

}
