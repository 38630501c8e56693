/*
 * Wraps MaterialDialogs builders for the owning activity: a cancelable two-button question, and a
 * dialog with a custom layout that only its own button can answer.
 */
package util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import net.belvano.client4android.R;

/**
 * The dialogs that an activity shows.
 */
public class ContextHelper {
	private final Activity activity;

	public ContextHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The negative button shows negativeText and runs negative; the positive button shows positiveText
	 * and runs positive.
	 */
	public void alertMessage_cancelable(int title, String message, int negativeText, int positiveText,
			MaterialDialog.SingleButtonCallback negative, MaterialDialog.SingleButtonCallback positive) {
		new MaterialDialog.Builder(activity)
				.title(title)
				.content(message)
				.negativeText(negativeText)
				.positiveText(positiveText)
				.onNegative(negative)
				.onPositive(positive)
				.cancelable(true)
				.show();
	}

	/** The layout (explicit_dialog) shows message; its confirm button runs listener. Back and outside touches don't close it. */
	public MaterialDialog alertMessageWitheExplicit(int title, String message, View.OnClickListener listener, int layout) {
		// Built rather than shown, so the custom view can be filled before it appears; true wraps
		// the layout in a scroll view.
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title(title)
				.customView(layout, true)
				.cancelable(false)
				.canceledOnTouchOutside(false)
				.build();
		View view = dialog.getCustomView();
		((TextView) view.findViewById(R.id.tvExplicitMessage)).setText(message);
		// The listener only receives the click; the dialog stays open until the caller dismisses
		// the returned dialog.
		view.findViewById(R.id.btnExplicitConfirm).setOnClickListener(listener);
		dialog.show();
		return dialog;
	}
}
