package com.talvaria.android.wunelliui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A wrapper around a Google Play error dialog
 */
public class WDialogGooglePlayError extends DialogFragment {
	/**
	 * Null until setDialog is called; the fragment shows whatever dialog is handed in.
	 */
	private Dialog dialog = null;

	public WDialogGooglePlayError() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
}
