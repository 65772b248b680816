/*
 * Lets the user pick a date range and asks the server for a stop report on the selected device.
 * Dates come from two places: the today/yesterday radio buttons in onClick, or the date-picker
 * dialogs on the two read-only fields. Both paths keep startTime/endTime and
 * startCalendar/endCalendar in step. The search button first runs ComparativeDate on the end date
 * and then the start-after-end check. It then sends GetStopReport from 00:00:00 on the start day
 * to 23:59:59.999 on the end day. onWebServiceReceive hands a non-empty reply to ParkingView or
 * shows a no-result toast.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.DataUtils;
import com.fw.gps.iottracking2.util.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Parking extends Activity implements OnClickListener,
		WebService.WebServiceListener {

	private Button button_search;

	private RadioButton radioButton_today;
	private RadioButton radioButton_yesterday;
	private RadioButton radioButton_customer;

	private EditText editText_startdate;
	private EditText editText_enddate;

	/**
	 * Range bounds as Date objects: used for the start-after-end check and for the text in the two
	 * fields, and reassigned by the pickers, the radio handlers and the onCreate default.
	 */
	private Date startTime;
	private Date endTime;

	/**
	 * The chosen days; the search handler overwrites their time-of-day fields in place before
	 * formatting them.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	/**
	 * Scratch values for the default day computed in onCreate; dMonth is zero-based like
	 * Calendar.MONTH.
	 */
	int year, dMonth, dDay;

	/**
	 * Day-only format shown in the two date fields.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Full timestamp format sent to the server as StartDates and EndDates.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.parking);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Parking.this.finish();
					}
				});

		radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
		radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
		radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);

		radioButton_today.setOnClickListener(this);
		radioButton_yesterday.setOnClickListener(this);
		radioButton_customer.setOnClickListener(this);

		button_search = (Button) findViewById(R.id.mychildhistory_button);

		button_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// ComparativeDate shows its own notice and returns true when the end date is too
				// recent, so the search stops here without a request.
				if (ComparativeDate(endCalendar.getTime()))
					return;
				// Compares the Date fields rather than the calendars; an equal start and end (the
				// default) passes and goes on to the request.
				if (startTime.after(endTime)) {
					AlertDialog dialog = new AlertDialog.Builder(Parking.this)
							.setTitle(R.string.waring)
							.setMessage(R.string.waring_start_time_is_after_end)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									}).create();

					dialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					WebService ws = new WebService(Parking.this,
							0, true,
							"GetStopReport");
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("DeviceID",
							AppData.GetInstance(Parking.this).getSelectedDevice());
					args.put("TimeZones",
							AppData.GetInstance(Parking.this).getTimeZone());
					// mycalendar is the same object as startCalendar, not a copy, so the field
					// itself is moved to midnight; the same holds for endCalendar below.
					Calendar mycalendar = startCalendar;
					mycalendar.set(Calendar.HOUR_OF_DAY, 0);
					mycalendar.set(Calendar.MINUTE, 0);
					mycalendar.set(Calendar.SECOND, 0);
					mycalendar.set(Calendar.MILLISECOND, 0);
					args.put("StartDates", sdf.format(mycalendar.getTime()));
					mycalendar = endCalendar;
					// Setting 23:59:59.999 makes the end day inclusive, e.g. end day 2024/03/05 is
					// sent as "2024-03-05 23:59:59".
					mycalendar.set(Calendar.HOUR_OF_DAY, 23);
					mycalendar.set(Calendar.MINUTE, 59);
					mycalendar.set(Calendar.SECOND, 59);
					mycalendar.set(Calendar.MILLISECOND, 999);
					args.put("EndDates", sdf.format(mycalendar.getTime()));
					// Registers this activity so the reply arrives in onWebServiceReceive.
					ws.addWebServiceListener(Parking.this);
					ws.SyncGet(args);

				}

			}
		});

		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);

		// Fields cannot take focus, so a tap only fires the click listener that opens the date
		// picker, never the keyboard.
		editText_startdate.setCursorVisible(false);
		editText_startdate.setFocusable(false);
		editText_startdate.setFocusableInTouchMode(false);
		editText_enddate.setCursorVisible(false);
		editText_enddate.setFocusable(false);
		editText_enddate.setFocusableInTouchMode(false);

		editText_startdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dd = new DatePickerDialog(Parking.this,
						new DatePickerDialog.OnDateSetListener() {
							// The picker's month is zero-based, the same as Calendar.MONTH, so it
							// is stored without adjustment; only the date part changes and the
							// time of day is kept.
							public void onDateSet(DatePicker dp, int year,
									int month, int dayOfMonth) {
								startCalendar.set(Calendar.YEAR, year);
								startCalendar.set(Calendar.MONTH, month);
								startCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								startTime = startCalendar.getTime();
								editText_startdate.setText(sdfdate
										.format(startTime));
							}
						}, startCalendar.get(Calendar.YEAR), startCalendar
								.get(Calendar.MONTH), startCalendar
								.get(Calendar.DAY_OF_MONTH));
				dd.show();
			}
		});
		editText_enddate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dd = new DatePickerDialog(Parking.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year,
									int month, int dayOfMonth) {
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, month);
								endCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								endTime = endCalendar.getTime();
								editText_enddate
										.setText(sdfdate.format(endTime));
							}
						}, endCalendar.get(Calendar.YEAR), endCalendar
								.get(Calendar.MONTH), endCalendar
								.get(Calendar.DAY_OF_MONTH));
				dd.show();
			}
		});

		// Starts in custom mode, which checks that button and enables both date fields for the
		// pickers.
		onClick(radioButton_customer);

		// Placeholders so both Date fields are non-null; they are replaced by the default range
		// computed below.
		startTime = new Date();
		endTime = new Date();

		// Default range: two days before today
		if ((endCalendar.get(Calendar.DAY_OF_MONTH) - 2) <= 0) {
			// Day minus 2 is zero or less, so the default falls in the previous month; January
			// (month 0) also steps back a year and uses December (11).
			if ((endCalendar.get(Calendar.MONTH) - 1) < 0) {
				year = endCalendar.get(Calendar.YEAR) - 1;
				dMonth = 11;
				int lastM = DataUtils.getDays(endCalendar.get(Calendar.YEAR),
						(endCalendar.get(Calendar.MONTH) - 1));
				// Counts back from the end of the previous month; on March 1, if getDays returns
				// 28, dDay = 28 - |1 - 2| = 27.
				dDay = lastM
						- Math.abs((endCalendar.get(Calendar.DAY_OF_MONTH) - 2));
			} else {
				year = endCalendar.get(Calendar.YEAR);
				dMonth = endCalendar.get(Calendar.MONTH) - 1;
				int lastM = DataUtils.getDays(endCalendar.get(Calendar.YEAR),
						(endCalendar.get(Calendar.MONTH) - 1));
				dDay = lastM
						- Math.abs((endCalendar.get(Calendar.DAY_OF_MONTH) - 2));
			}
		} else {
			// Plain case: the 10th gives the 8th of the same month and year.
			year = endCalendar.get(Calendar.YEAR);
			dMonth = endCalendar.get(Calendar.MONTH);
			dDay = endCalendar.get(Calendar.DAY_OF_MONTH) - 2;
		}

		// Start and end are both set to that same day, so the default range covers one day; the
		// calendars keep the current time of day.
		startCalendar.set(Calendar.YEAR, year);
		startCalendar.set(Calendar.MONTH, dMonth);
		startCalendar.set(Calendar.DAY_OF_MONTH, dDay);

		startTime = startCalendar.getTime();


		endCalendar.set(Calendar.YEAR, year);
		endCalendar.set(Calendar.MONTH, dMonth);
		endCalendar.set(Calendar.DAY_OF_MONTH, dDay);

		endTime = endCalendar.getTime();
		// Resyncs the calendars from the Date fields so both sources agree before the fields are
		// filled.
		startCalendar.setTime(startTime);
		endCalendar.setTime(endTime);
		editText_startdate.setText(sdfdate.format(startTime));
		editText_enddate.setText(sdfdate.format(endTime));
	}

	@Override
	public void onClick(View v) {
		// Today: range runs from local midnight to the current time, and both fields are disabled
		// so the pickers stay unused.
		if (v == radioButton_today) {
			radioButton_today.setChecked(true);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(false);
			editText_startdate.setEnabled(false);
			editText_enddate.setEnabled(false);
			// Deprecated Date setters act on local time; milliseconds are left as they were.
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime = new Date();
			// End is "now" with seconds forced to 59; hours and minutes stay at the current time.
			endTime.setSeconds(59);
			editText_startdate.setText(sdfdate.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
			startCalendar.setTime(startTime);
			endCalendar.setTime(endTime);
		} else if (v == radioButton_yesterday) {
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(true);
			radioButton_customer.setChecked(false);
			editText_startdate.setEnabled(false);
			editText_enddate.setEnabled(false);
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime = new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);
			startCalendar.setTime(startTime);
			// DAY_OF_YEAR arithmetic rolls across month and year boundaries, so on January 1
			// yesterday becomes December 31 of the previous year.
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			endCalendar.setTime(endTime);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);
			startTime = startCalendar.getTime();
			endTime = endCalendar.getTime();

			editText_startdate.setText(sdfdate.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
		} else if (v == radioButton_customer) {
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(true);
			editText_startdate.setEnabled(true);
			editText_enddate.setEnabled(true);
		}
	}

	@Override
	public void onWebServiceReceive(String actionName, int resultCode,
									String datas) {
		// Only result code 0 is handled; any other code is ignored without a message.
		if (resultCode == 0) {
			try {
				JSONObject ob = new JSONObject(datas);
				// The raw reply is forwarded only when "reports" has at least one entry; a reply
				// without that key throws and is only logged.
				if (ob.getJSONArray("reports").length() > 0) {
					Intent it = new Intent();
					it.setClass(this, ParkingView.class);
					// ParkingView parses this string again under the same "reports" key.
					it.putExtra("list", datas);

					this.startActivity(it);
				} else {
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns true, after showing the selectedOnly2Days notice, when the end date is too close to
	 * today; the caller aborts the search on true.
	 */
	private boolean ComparativeDate(Date mDate) {
		Date currentDate;
		boolean alertTime = false;
		Calendar dd = Calendar.getInstance();
		dd.setTime(new Date());
		// Compares against the very end of today, 23:59:59.999.
		dd.set(Calendar.HOUR_OF_DAY, 23);
		dd.set(Calendar.MINUTE, 59);
		dd.set(Calendar.SECOND, 59);
		dd.set(Calendar.MILLISECOND, 999);

		currentDate = dd.getTime();

		long diff = mDate.getTime() - currentDate.getTime();
		// Whole days between the dates, truncated toward zero: an end at 14:00 two days back gives
		// about -2.4, so -2 and the request proceeds; an end yesterday at 14:00 gives -1, so the
		// notice appears.
		long hours = diff / (1000 * 60 * 60 * 24);
		if (hours > -2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.notice))
					.setMessage(
							getResources().getString(R.string.selectedOnly2Days))
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			builder.create();
			builder.show();
			alertTime = true;
		}
		return alertTime;

	}
}
