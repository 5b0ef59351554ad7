package com.talvaria.android.wunelliui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A wrapper around a Google Play error dialog
 */
public class WDialogGooglePlayError extends DialogFragment {
	/**
	 * Null until setDialog is called; the fragment shows whatever dialog is handed in. A fragment
	 * recreated after rotation or restore has none and shows nothing.
	 */
	private Dialog dialog = null;

	public WDialogGooglePlayError() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog == null) {
			setShowsDialog(false);
		}
		return dialog;
	}
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
}
