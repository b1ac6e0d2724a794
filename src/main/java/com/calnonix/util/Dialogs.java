/*
 * Creates the app's dialogs and toasts from shared layouts. Most builders inflate a layout with
 * title and message text views, fill them, and attach it to an AlertDialog with no spacing around
 * it. A title that Text.isEmpty treats as empty (null, blank or the text "null") is replaced by
 * the app name. showAlertDialog shows its dialog and showToast shows a toast; every other method
 * returns the dialog unshown. The caller supplies the buttons and listeners, and most of these
 * dialogs cannot be cancelled.
 */
package com.calnonix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnonix.R;

public class Dialogs {

	/**
	 * Alert with one button labelled by the caller. Its listener does nothing, so a tap only
	 * closes the dialog. The dialog stays cancelable, so Back also dismisses it.
	 */
	public static Dialog newAlertDialog(Context c, String title, String message, String textButton) {

		View dialogview = LayoutInflater.from(c).inflate(R.layout.dialog_layout, null);
		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? c.getResources().getString(R.string.app_name) : title);
		alertDialogBuilder.setPositiveButton(textButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialogBuilder.setNegativeButton("", null);
		AlertDialog dialog = alertDialogBuilder.create();
		// Attaches the inflated view with zero spacing on all four sides instead of the default
		// padding.
		dialog.setView(dialogview, 0, 0, 0, 0);
		return dialog;
	}
	
	/**
	 * Shows a long-duration toast centred on the screen rather than in the default position.
	 */
	public static void showToast(Context c,String msg) {
		Toast toast = Toast.makeText(c, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	
	/**
	 * Yes/No confirmation using the platform's yes and no labels. It cannot be cancelled with
	 * Back, so the user must pick a button.
	 */
	public static Dialog newConfirmDialog(Context c, String title, String message, DialogInterface.OnClickListener positiveBtnListener,
			DialogInterface.OnClickListener negativeBtnListener) {
		View dialogview = LayoutInflater.from(c).inflate(R.layout.dialog_layout, null);

		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? c.getResources().getString(R.string.app_name) : title);
		builder.setCancelable(false).setPositiveButton(android.R.string.yes, positiveBtnListener)
				.setNegativeButton(android.R.string.no, negativeBtnListener);

		AlertDialog confirmDialog = builder.create();
		confirmDialog.setView(dialogview, 0, 0, 0, 0);
		return confirmDialog;
	}

	/**
	 * Same as the two-listener version but with only a Yes button, which is then the only way to
	 * close it.
	 */
	public static Dialog newConfirmDialog(Context c, String title, String message, DialogInterface.OnClickListener positiveBtnListener) {
		View dialogview = LayoutInflater.from(c).inflate(R.layout.dialog_layout, null);

		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? c.getResources().getString(R.string.app_name) : title);
		builder.setCancelable(false).setPositiveButton(android.R.string.yes, positiveBtnListener);

		AlertDialog confirmDialog = builder.create();
		confirmDialog.setView(dialogview, 0, 0, 0, 0);
		return confirmDialog;
	}
	
	/**
	 * Three-button, non-cancelable variant: OK comes from the platform, and the neutral and
	 * negative labels come from app string resources.
	 */
	public static Dialog downloadPushDialog(Context c, String title, String message, DialogInterface.OnClickListener positiveBtnListener,DialogInterface.OnClickListener neutralBtnListener,DialogInterface.OnClickListener negativeBtnListener) {
		View dialogview = LayoutInflater.from(c).inflate(R.layout.dialog_layout, null);

		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? c.getResources().getString(R.string.app_name) : title);
		builder.setCancelable(false).setPositiveButton(android.R.string.ok, positiveBtnListener)
		.setNeutralButton(c.getString(R.string.opcion_avanzado), neutralBtnListener)
		.setNegativeButton(c.getString(R.string.no), negativeBtnListener);

		AlertDialog confirmDialog = builder.create();
		confirmDialog.setView(dialogview, 0, 0, 0, 0);
		return confirmDialog;
	}

	/**
	 * Date dialog with a title and no message. The caller's OnDateChangeListener receives each
	 * date the user picks, and the OK and Cancel listeners act on it, so the caller must keep the
	 * picked date between those callbacks.
	 */
	public static Dialog calendarDialog(Context c,String title, DialogInterface.OnClickListener positiveBtnListener, DialogInterface.OnClickListener negativeBtnListener, CalendarView.OnDateChangeListener dateViewListener) {
		View dialogview = LayoutInflater.from(c).inflate(R.layout.dialog_calendar_layout, null);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);
		CalendarView calendarView=(CalendarView)dialogview.findViewById(R.id.dialog_calendar);
		calendarView.setOnDateChangeListener(dateViewListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		tv_title.setText(Text.isEmpty(title) ? c.getResources().getString(R.string.app_name) : title);
		builder.setCancelable(false).setPositiveButton(android.R.string.ok, positiveBtnListener)
		.setNegativeButton(android.R.string.cancel, negativeBtnListener);
		AlertDialog confirmDialog = builder.create();
		confirmDialog.setView(dialogview, 0, 0, 0, 0);
		return confirmDialog;
	}




	/**
	 * Confirmation whose two button texts are supplied by the caller instead of the platform yes
	 * and no.
	 */
	public static Dialog newConfirmDialog(Context c, String title, String message, DialogInterface.OnClickListener positiveBtnListener,
			DialogInterface.OnClickListener negativeBtnListener, String positiveButtontext, String negativeButtontext) {
		View dialogview = LayoutInflater.from(c).inflate(R.layout.dialog_layout, null);

		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? c.getResources().getString(R.string.app_name) : title);
		builder.setCancelable(false).setPositiveButton(positiveButtontext, positiveBtnListener)
				.setNegativeButton(negativeButtontext, negativeBtnListener);

		AlertDialog confirmDialog = builder.create();
		confirmDialog.setView(dialogview, 0, 0, 0, 0);
		return confirmDialog;
	}
	
	
	
	/**
	 * Builds and shows an alert at once. A non-null status of either value adds an OK button that
	 * just closes it; with null there is no button, and the user closes it with Back.
	 */
	public static void showAlertDialog(Context context, String title,String message, Boolean status) { 
		View dialogview = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);

		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);

		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? context.getResources().getString(R.string.app_name) : title);
 
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(dialogview, 0, 0, 0, 0);
           
			// show alert
		if(status != null){
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					
				}
			});
			}
			alertDialog.show();
	}
	
	/**
	 * Builds a progress-style alert from its own layout and returns it unshown. With no buttons
	 * and no cancelling, it stays up until the caller dismisses it.
	 */
	public static AlertDialog newProgressDialog(Context context, String title,String message, Boolean status) { 
		View dialogview = LayoutInflater.from(context).inflate(R.layout.dialog_progress_layout, null);

		TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
		TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);
		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		tv_message.setText(message);
		tv_title.setText(Text.isEmpty(title) ? context.getResources().getString(R.string.app_name) : title);
 
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(dialogview, 0, 0, 0, 0);
		alertDialog.setCancelable(false);
		
		return alertDialog;
	}



}
