/*
 * Shows a one-button notice with a message given by the caller, built through newInstance so that
 * the text survives in the fragment arguments; pressing OK reports to the host activity's
 * onPositiveClick.
 */
package com.zenritec.rave.ife.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import com.lufthansa.secondscreen.R;

/**
 * Simple message dialog
 */
public class MessageDialog extends NoticeDialogFragment
{
	public static final String TAG = MessageDialog.class.getSimpleName();

    private static final String KEY_MESSAGE = "message";

	/**
	 * The message is kept in the arguments, so a recreated dialog shows it again.
	 */
	public static MessageDialog newInstance(String message)
	{
		MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_MESSAGE, message);
        dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        // A null or empty message falls back to the no-connection text, so newInstance("") shows
        // the same dialog as ConnectionDialog.
        String msg = getArguments().getString(KEY_MESSAGE);
        if (TextUtils.isEmpty(msg))
        {
            msg = getString(R.string.dialog_message_no_connection);
        }
        String title = getString(R.string.dialog_message_attention);
        String closeButtonText = getString(R.string.dialog_button_ok);
        return buildSimpleAlertDialog(getActivity(), title, msg, closeButtonText, positiveClickListener);
	}
}
