/*
 * Asks the user to update through a two-button dialog. Update reports onPositiveClick; Cancel
 * cancels the dialog and reports onNegativeClick, and the shared cancelled flag keeps that to one
 * call even when onCancel also fires.
 */
package com.zenritec.rave.ife.dialog;

import android.app.Dialog;
import android.os.Bundle;
import com.lufthansa.secondscreen.R;

public class UpdateDialog extends NoticeDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getString(R.string.dialog_message_attention);
		String message = getString(R.string.dialog_message_update);
		String updateButtonText = getString(R.string.dialog_button_update);
		String cancelButtonText = getString(R.string.dialog_button_cancel);
		return buildDualAlertDialog(getActivity(), title, message,
									updateButtonText, cancelButtonText,
									positiveClickListener, negativeClickListener);
	}
}
