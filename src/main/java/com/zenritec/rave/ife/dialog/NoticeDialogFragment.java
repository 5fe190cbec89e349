package com.zenritec.rave.ife.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.util.CompatUtils;

/**
 * DialogFragment with common dialog builders
 */
public class NoticeDialogFragment extends DialogFragment
{
	/**
	 * The main goal of this interface is to create strong relations between the 
	 * dialog itselves and the activity which contain it - choose which button is
	 * pressed (positive or negative).
	 * Every activity which embeds a NoticeDialogFragment should implement the interface.
	 */
	public interface NoticeDialogListener
	{
		void onPositiveClick(DialogFragment dialog);
		void onNegativeClick(DialogFragment dialog);
	}
	
	/**
	 * Callback interface
	 */
	NoticeDialogListener listener;
	
	/**
	 * Set once the host has been told of a negative result. It is never reset here, so each
	 * instance reports onNegativeClick at most once.
	 */
	protected boolean cancelled = false;
	
	/**
	 * Callback listeners - they provide appropriate callbacks in their realization
	 */
	protected DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// Positive clicks are not guarded by cancelled, so every click reaches the host
			// listener.
			if (listener != null)
			{
				listener.onPositiveClick(NoticeDialogFragment.this);
			}
		}
	};

	protected DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			if (getDialog() != null)
			{
				getDialog().cancel();
			}
			// This handler and onCancel share the cancelled flag. Whichever runs first notifies
			// the host, and the other then does nothing.
			if (listener != null && !cancelled)
			{
				cancelled = true;
				listener.onNegativeClick(NoticeDialogFragment.this);
			}
		}
	};
	
	/*
	 * Simple Dialogs (displays only a message and one button to dismiss)
	 */
	public static AlertDialog buildSimpleAlertDialog(Context context, String title,
													 String message, String positiveText, DialogInterface.OnClickListener listener)
	{
		ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.ra_AlertDialogRave);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
		// A null title is replaced with an empty string before it reaches the builder.
		builder.setTitle(title == null ? "" : title);
        // Only the simple dialog is made non-cancelable. Back and outside touches cannot close it,
        // so its single button is the only way out.
        builder.setCancelable(false);
		builder.setMessage(message);
		if (null != listener)
        {
            builder.setPositiveButton(positiveText, listener);
        }
        else 
        {
        	// Without a listener, the button just cancels the dialog, so any cancel handling on it
        	// still runs.
        	builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	dialog.cancel();
	            }
	        });
        }
		return builder.create();
	}

	/*
	 * Dual Dialogs (displays a dialog with two buttons - OK and CANCEL)
	 */
	public static AlertDialog buildDualAlertDialog(Context context, String title,
												   String message, String positiveText, String negativeText,
												   DialogInterface.OnClickListener positiveListener,
												   DialogInterface.OnClickListener negativeListener)
	{
		ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.ra_AlertDialogRave);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
		// The dual dialog's message is passed through CompatUtils.fromHtmlText, while the simple
		// dialog's message is set as given.
		builder.setTitle(title == null ? "" : title).setMessage(CompatUtils.fromHtmlText(message));

		if (null != positiveListener)
		{
			builder.setPositiveButton(positiveText, positiveListener);
		}
		else
		{
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		            	dialog.cancel();
		            }
		        });
		}
		if (null != negativeListener)
		{
			builder.setNegativeButton(negativeText, negativeListener);
		}
		else 
		{
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}
		
		return builder.create();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            // A host that does not implement NoticeDialogListener fails here, with a message that
            // names the context.
            listener = (NoticeDialogListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setRetainInstance(true);
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		try
		{
			// An IllegalStateException from the superclass call is swallowed, so the caller gets
			// no signal that it was thrown.
			super.show(manager, tag);
		}
		catch (IllegalStateException e)
		{
			// supress exception
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
	}
	
	@Override
	public void onDestroyView()
	{
	    if (getDialog() != null && getRetainInstance())
        {
            getDialog().setOnDismissListener(null);
        }
	    super.onDestroyView();
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// This uses the same once-only guard as negativeClickListener, so cancelling and pressing
		// the negative button never produce two callbacks.
		if (listener != null && !cancelled)
		{
			cancelled = true;
			listener.onNegativeClick(this);
		}
	}
}
