package com.brivelin.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivelin.R;

/**
 * A dialog using the app's dialog theme that shows a progress layout with one line of message
 * text.
 */
public class PFDialogProgress extends Dialog
{

	/**
	 * Displays a modal progress dialog showing the given message.
	 */
	public static PFDialogProgress show(Context context, CharSequence title, CharSequence message)
	{
		return show(context, title, message, false);
	}

	/**
	 * Displays a modal progress dialog showing the given message.
	 */
	public static PFDialogProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate)
	{
		return show(context, title, message, indeterminate, false, null);
	}

	/**
	 * Displays a modal progress dialog and specifies whether the dialog is
	 * cancelable.
	 */
	public static PFDialogProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
	{
		return show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Displays a modal progress dialog and specifies the cancelable flag and
	 * oncancel listener. The title and indeterminate arguments are ignored.
	 */
	public static PFDialogProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		PFDialogProgress dialog = new PFDialogProgress(context);
		// The title is always cleared, whatever title argument was passed.
		dialog.setTitle(null);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		/* The next line will add the ProgressBar to the dialog. */
		dialog.setContentView(R.layout.progress_layout);
		// The text view exists only after setContentView, so this lookup must follow it.
		PFTextView oText = (PFTextView) dialog.findViewById(R.id.dialog_progress_text);
		oText.setText(message);
		// The dialog is already showing when returned. Dismissing it is up to the caller.
		dialog.show();

		return dialog;
	}

	public PFDialogProgress(Context context)
	{
		super(context, R.style.Theme_BriveLin_Dialog);
	}
	
	

}
