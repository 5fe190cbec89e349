package com.zenritec.rave.ife.dialog;

import android.app.Dialog;
import android.os.Bundle;
import com.lufthansa.secondscreen.R;

public class UpdateDialog extends NoticeDialogFragment
{
	@Override
	public Dialog c(Bundle savedInstanceState)
	{
		String title = a(R.string.dialog_message_attention);
		String message = a(R.string.dialog_message_update);
		String updateButtonText = a(R.string.dialog_button_update);
		String cancelButtonText = a(R.string.dialog_button_cancel);
		// Update maps to onPositiveClick and Cancel to onNegativeClick. The message is shown
		// through the HTML conversion in buildDualAlertDialog.
		return buildDualAlertDialog(k(), title, message,
									updateButtonText, cancelButtonText,
									positiveClickListener, negativeClickListener);
	}
}
