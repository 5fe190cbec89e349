/*
 * Shows a one-button, non-cancelable notice with a fixed attention title and no-connection text;
 * pressing OK goes through the inherited positive listener to the host activity's onPositiveClick.
 */
package com.zenritec.rave.ife.dialog;

import android.app.Dialog;
import android.os.Bundle;
import com.lufthansa.secondscreen.R;

public class ConnectionDialog extends NoticeDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getString(R.string.dialog_message_attention);
		String message = getString(R.string.dialog_message_no_connection);
        String closeButtonText = getString(R.string.dialog_button_ok);
		return buildSimpleAlertDialog(getActivity(), title, message, closeButtonText, positiveClickListener);
	}
}
