/*
 * Builds the app's modal alert dialogs from string resources or caller text, most with a single OK
 * button that closes them. Most methods call show() themselves and return the visible dialog,
 * while createPaymentDialog and createTermsAndConditionsDialog return an unshown dialog whose
 * on-show listener restyles the built-in title or message view. The three void methods show their
 * dialog and keep no handle to it. Three of the showing methods share the singleDialog field and
 * dismiss whatever it holds before showing a new dialog, so at most one of those three is on
 * screen per instance. showGetShowerReservationsErrorAlert turns a JSON error response into text
 * and hands it to getShowerReservationListErrorDialog.
 */
package com.bririnex.trucksmart.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bririnex.trucksmart.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogsForApp {

    /**
     * Last dialog shown by createInternetConnnectionDownDialog,
     * createDialogShowerPurchaseError(Context, String, String) or
     * createDialogFOrFleetErrorRestartFalse; each of them dismisses it before replacing it.
     * Dialogs from the other methods are not tracked here.
     */
    private Dialog singleDialog;

	/**
	 * Shows a Holo-light dialog with the verify_cvv title and the verify_cvv_second_try message
	 * and returns it already visible; because it is not cancelable, the OK button is the only way
	 * to close it.
	 */
	public Dialog CvvEmpty(Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,
				AlertDialog.THEME_HOLO_LIGHT);

		builder.setTitle(activity.getString(R.string.verify_cvv));
		builder.setMessage(activity.getString(R.string.verify_cvv_second_try));
		builder.setPositiveButton(activity.getString(R.string.ok_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}

				});

		builder.setCancelable(false);
		builder.create();

		// show() creates and displays the dialog in one call and returns the instance that is on
		// screen.
		final Dialog display = builder.show();

		return display;
	}

    /**
     * Shows the connection-down alert with a warning icon; it first dismisses the tracked dialog,
     * so repeated network failures leave one alert on screen rather than a stack of them.
     */
    public Dialog createInternetConnnectionDownDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(context.getString(R.string.internet_down_title))
                .setMessage(context.getString(R.string.internet_down_message))
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Null until one of the three tracking methods has run; afterwards it holds the dialog to
        // be replaced, and dismissing one the user already closed does nothing.
        if (singleDialog != null) {
            singleDialog.dismiss();
        }

        singleDialog = builder.show();
        return singleDialog;
    }

    /**
     * Shows an untracked, non-cancelable alert with a caller-supplied title and message;
     * showGetShowerReservationListErrorDialog's caller in this class is
     * showGetShowerReservationsErrorAlert. The OK label is passed as a resource id, which the
     * builder resolves itself.
     */
    public Dialog getShowerReservationListErrorDialog(Context context, String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false)
		.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				// No cancel listener is set, so cancel() simply closes the dialog.
				dialog.cancel();
			}
		});

		builder.create();

		final Dialog display = builder.show();
		return display;
	}

    /**
     * Caller-supplied title and message with a warning icon, non-cancelable, and routed through
     * singleDialog so it replaces any dialog tracked there. The two-argument overload below has no
     * title or icon and is not tracked.
     */
    public Dialog createDialogShowerPurchaseError(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn) , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create();

        if (singleDialog != null) {
            singleDialog.dismiss();
        }

        singleDialog = builder.show();
        return singleDialog;
    }

    /**
     * Same layout and tracking as the three-argument createDialogShowerPurchaseError: title,
     * message, warning icon, OK only, and it dismisses the dialog held in singleDialog before
     * taking its place.
     */
    public Dialog createDialogFOrFleetErrorRestartFalse(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn) , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create();

        if (singleDialog != null) {
            singleDialog.dismiss();
        }

        singleDialog = builder.show();
        return singleDialog;
    }

    /**
     * Shows a work-order confirmation built from four string resources, the Bundle's "wo" value
     * and dateTime. The title is work_order, a space, then the order value. The message joins
     * work_order_message1, a space, dateTime, work_order_message2, a space, the order value,
     * work_order_message3, a space and dateTime again. No spaces are added after the order value
     * or after the first dateTime. For wo "4512" the title ends in " 4512". A Bundle without "wo"
     * yields null, which concatenation prints as "null". The dialog keeps the default cancelable
     * behavior and is not tracked.
     */
    public Dialog createDialogWorkOrder(Context context, Bundle rez, String dateTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        String workOrderText1 = context.getString(R.string.work_order);
        String workOrderText2 = context.getString(R.string.work_order_message1);
        String workOrderText3 = context.getString(R.string.work_order_message2);
        String workOrderText4 = context.getString(R.string.work_order_message3);
        String workOrderText1b = rez.getString("wo");
        builder.setTitle(workOrderText1 + " " + workOrderText1b);
        builder.setMessage(workOrderText2 + " " + dateTime
                + workOrderText3 + " " + workOrderText1b + workOrderText4 + " " + dateTime);
        builder.setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create();
        return builder.show();
    }

    /**
     * Shows the seven-day-limit notice from string resources; it is non-cancelable and not
     * tracked.
     */
    public Dialog createDateLimit7Days(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(context.getString(R.string.seven_day_limit))
                .setTitle(context.getString(R.string.title_seven_day_limit))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create();
        return builder.show();
    }

    /**
     * Shows an alert titled with error_title whose message is the service_shower_genex string; its
     * only button is OK, which dismisses it.
     */
    public Dialog termsConditionAcceptButtonDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(context.getString(R.string.service_shower_genex))
                .setTitle(context.getString(R.string.error_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        return builder.show();
    }

    /**
     * Overload with the message only: no title, no icon, and not tracked in singleDialog, so it
     * can appear on top of a dialog shown by the three-argument version.
     */
    public Dialog createDialogShowerPurchaseError(Context context, String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(error)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create();
        return builder.show();
    }

    /**
     * Returns an unshown dialog with the caller's title and the list_card layout as content, so
     * the caller must call show(). The layout is inflated without a parent, so the layout_
     * attributes on its root are not applied.
     */
    public Dialog createPaymentDialog(Context context, String text) {
		final Dialog paymentDialog = new Dialog(context, android.R.style.Theme_Dialog);
		paymentDialog.setTitle(text);
		LayoutInflater inflater = LayoutInflater.from(context);
		paymentDialog.setContentView(inflater.inflate(R.layout.list_card, null));
		//adjust title textsize. define the on show onlistener
		paymentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				// The built-in title view exists only once the window is shown, which is why the
				// styling waits for onShow; it is found by the framework id and skipped when the
				// theme provides none.
				TextView tv = (TextView) paymentDialog.findViewById(android.R.id.title);
				if (tv != null) {
					tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					// setTextSize(float) takes scaled pixels, so 22 follows the user's font-size
					// setting.
					tv.setTextSize(22);
				}
			}
		});
		return paymentDialog;
	}

    /**
     * Returns a created but unshown dialog with a fixed English title and the caller's text as its
     * message. It has no buttons and keeps the default cancelable behavior, so Back or an outside
     * touch closes it.
     */
    public AlertDialog createTermsAndConditionsDialog(Context context, String termsandcondition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Terms And Conditions")
                .setMessage(termsandcondition);
        final AlertDialog c = builder.create();
        c.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog) {
				// The message view is reachable only after show(); here it is set to 14sp and
				// centered horizontally, and the null check covers a dialog without a message
				// view.
				TextView tv = (TextView) c.findViewById(android.R.id.message);
				if (tv != null) {
					tv.setTextSize(14);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}
        });
        return c;
    }

    /**
     * Shows a non-cancelable alert with the caller's title and message, using the default dialog
     * theme instead of Holo light. It returns nothing, so the caller cannot dismiss it in code.
     */
    public void createDialogForRestErrors(Context context, String errorCode, String message, String title) {
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn) , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Like the method above but titled with the error_title resource, which is passed as an id and
     * resolved by the builder.
     */
    public void createDialogForError(Context context, String errorMessage) {
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage)
               .setTitle(R.string.error_title)
               .setCancelable(false)
               .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                  }
               });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Message-only variant: no title, default theme, non-cancelable, closed with OK, and no handle
     * returned.
     */
    public void createDialogNoTitle(Context context, String errorMessage) {
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Turns a shower-reservation error response into one dialog. The default text is icontxt under
     * the shower_reservation_error title. A non-empty "Messages" array is read into a map from
     * each entry's "ErrorCode" to its "Message"; a repeated code keeps the later message. The text
     * is rebuilt only if that map holds EC161 or EC162; otherwise icontxt stays, even though
     * messages exist. A response with an "error" key instead uses that value as the text under the
     * internet_down_title title.
     */
    public void showGetShowerReservationsErrorAlert(Context context, JSONObject result, String icontxt, String rctxt){
        String messagetext = icontxt;
        String titletext = context.getResources().getString(R.string.shower_reservation_error);
        try {
            if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                Map <String, String> errorMap = new HashMap<String, String>();
                JSONArray jsonArray = result.getJSONArray("Messages");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String value = String.valueOf(jsonObject.getString("Message"));
                    String key = String.valueOf(jsonObject.getString("ErrorCode"));
                    errorMap.put(key, value);
                }
                if(errorMap.containsKey("EC161") || errorMap.containsKey("EC162")){
                    // The loop visits every map entry, and each one overwrites messagetext, so
                    // only the entry visited last in HashMap order remains, and that order is not
                    // the array order. With the single message {ErrorCode EC161, Message "Slot
                    // taken"} and rctxt "Retry later", the text is "Slot taken Retry later
                    // (EC161).".
                    for (Map.Entry<String, String> entry : errorMap.entrySet())
                    {
                        messagetext = entry.getValue()+ " " + rctxt + " (" + entry.getKey() + ").";
                    }
                }
            }else if(result.has("error")){
                messagetext = result.get("error").toString();
                titletext = context.getResources().getString(R.string.internet_down_title);
            }
            // Reached in both branches and also for a response with neither key, which still shows
            // the default icontxt text.
            getShowerReservationListErrorDialog(context, messagetext, titletext);

        } catch (JSONException e) {
            // An entry lacking "Message" or "ErrorCode" throws from getString, so no dialog is
            // shown at all; the exception is only logged.
            Log.e("BririNex",  Log.getStackTraceString(e));

        }
    }

}
