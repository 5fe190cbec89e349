package com.zenritec.rave.ife.dialog;

import android.app.Dialog;
import android.os.Bundle;
import com.lufthansa.secondscreen.R;

public class ConnectionDialog extends NoticeDialogFragment
{
	@Override
	public Dialog c(Bundle savedInstanceState)
	{
		String title = a(R.string.dialog_message_attention);
		String message = a(R.string.dialog_message_no_connection);
        String closeButtonText = a(R.string.dialog_button_ok);
		// All texts are fixed resources. OK routes to the host's onPositiveClick.
		return buildSimpleAlertDialog(k(), title, message, closeButtonText, positiveClickListener);
	}
}
