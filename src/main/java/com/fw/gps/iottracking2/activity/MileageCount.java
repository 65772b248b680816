/*
 * Lets the user pick a date range for the selected device's mileage report, using the today,
 * yesterday or custom radio buttons or two date pickers, and requests the report from the server.
 * Each bound is held twice, as startTime/endTime and as startCalendar/endCalendar, and every path
 * that changes one also updates the other. The search button first checks the end date with
 * ComparativeDate and then the start/end order. It then sends a "GetReport" request with the range
 * stretched to whole days. onWebServiceReceive hands a non-empty result to MileageCountView as a
 * raw JSON string.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.DataUtils;
import com.fw.gps.iottracking2.util.ToastUtils;
import com.fw.gps.iottracking2.util.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MileageCount extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private RadioButton radioButton_today;
	private RadioButton radioButton_yesterday;
	private RadioButton radioButton_customer;
	private EditText editText_startdate;
	private EditText editText_enddate;

	/**
	 * Range bounds compared by the search handler; the pickers, the radio buttons and onCreate
	 * keep them equal to the matching calendar's time.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Source of the dates sent to the server and of the pickers' initial values; the search
	 * handler overwrites their time of day in place.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	/**
	 * sdfdate fills the visible date fields, while sdf formats the request parameters.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Button button_search;

	/**
	 * Scratch date computed in onCreate for the default range.
	 */
	int year, dMonth, dDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mileage_count);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
		radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
		radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);
		// All three radio buttons are routed to this activity's onClick, which checks one and
		// unchecks the other two, so they act as one exclusive group.
		radioButton_today.setOnClickListener(this);
		radioButton_yesterday.setOnClickListener(this);
		radioButton_customer.setOnClickListener(this);

		button_search = (Button) findViewById(R.id.mychildhistory_button);
		button_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ComparativeDate shows its own dialog when it rejects the end date, so the
				// handler only has to stop here.
				if (ComparativeDate(endCalendar.getTime())) {
					return;
				}

				// Compares the Date fields, which the pickers and radio buttons update together
				// with the calendars.
				if (startTime.after(endTime)) {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(MileageCount.this).setTitle(R.string.waring)
							.setMessage(R.string.waring_start_time_is_after_end).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
					AlertDialog alertDialog = builder2.create();
					alertDialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
					return;
				}
				// Request code 0 is the value onWebServiceReceive checks for.
				WebService service = new WebService(MileageCount.this, 0, true, "GetReport");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("DeviceID", AppData.GetInstance(MileageCount.this).getSelectedDevice());
				map.put("TimeZones", AppData.GetInstance(MileageCount.this).getTimeZone());

				// tempCalendar is the same object as startCalendar, not a copy, so setting
				// midnight here also changes startCalendar for later searches and pickers.
				Calendar tempCalendar = startCalendar;
				tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
				tempCalendar.set(Calendar.MINUTE, 0);
				tempCalendar.set(Calendar.SECOND, 0);
				tempCalendar.set(Calendar.MILLISECOND, 0);
				map.put("StartDates", sdf.format(tempCalendar.getTime()));

				// Likewise aliases endCalendar and moves it to the last millisecond of its day, so
				// the range covers the whole end date: day 13 becomes day 13 at 23:59:59.999.
				tempCalendar = endCalendar;
				tempCalendar.set(Calendar.HOUR_OF_DAY, 23);
				tempCalendar.set(Calendar.MINUTE, 59);
				tempCalendar.set(Calendar.SECOND, 59);
				tempCalendar.set(Calendar.MILLISECOND, 999);
				map.put("EndDates", sdf.format(tempCalendar.getTime()));

				service.addWebServiceListener(MileageCount.this);
				service.SyncGet(map);
			}
		});

		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);

		// The date fields cannot take focus or show a cursor, so a tap reaches the click listener
		// and opens a picker instead of a keyboard.
		editText_startdate.setCursorVisible(false);
		editText_startdate.setFocusable(false);
		editText_startdate.setFocusableInTouchMode(false);

		editText_enddate.setCursorVisible(false);
		editText_enddate.setFocusable(false);
		editText_enddate.setFocusableInTouchMode(false);

		editText_startdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on startCalendar's current date and writes back only the year,
				// month and day, leaving its time of day as it was.
				DatePickerDialog dialog = new DatePickerDialog(MileageCount.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int _year, int monthOfYear, int dayOfMonth) {
						startCalendar.set(Calendar.YEAR, _year);
						startCalendar.set(Calendar.MONTH, monthOfYear);
						startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						startTime = startCalendar.getTime();
						editText_startdate.setText(sdfdate.format(startTime));
					}
				}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		editText_enddate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the start picker, but for endCalendar and endTime.
				DatePickerDialog dialog = new DatePickerDialog(MileageCount.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int _year, int monthOfYear, int dayOfMonth) {
						endCalendar.set(Calendar.YEAR, _year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						endTime = endCalendar.getTime();
						editText_enddate.setText(sdfdate.format(endTime));
					}
				}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		// Starts in custom mode, which checks that button and enables both date fields.
		onClick(radioButton_customer);

		startTime = new Date();
		endTime = new Date();
		// The default range is a single day two days before today. When the day of month is 3 or
		// more it is simply the day minus 2, so day 15 gives day 13 of the same month; otherwise
		// the branches below step back into an earlier month, using DataUtils.getDays for that
		// month's length.
		if (endCalendar.get(Calendar.DAY_OF_MONTH) - 2 <= 0) {
			if (endCalendar.get(Calendar.MONTH) - 1 < 0) {
				int monthDays = DataUtils.getDays(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH) - 1);
				year = endCalendar.get(Calendar.YEAR) - 1;
				dMonth = 11;
				dDay = monthDays - Math.abs(endCalendar.get(Calendar.DAY_OF_MONTH) - 2);
			} else {
				int monthDays = DataUtils.getDays(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH) - 1);
				year = endCalendar.get(Calendar.YEAR);
				dMonth = endCalendar.get(Calendar.MONTH) - 1;
				dDay = monthDays - Math.abs(endCalendar.get(Calendar.DAY_OF_MONTH) - 2);
			}
		} else {
			year = endCalendar.get(Calendar.YEAR);
			dMonth = endCalendar.get(Calendar.MONTH);
			dDay = endCalendar.get(Calendar.DAY_OF_MONTH) - 2;
		}
		// Both calendars get the same date, so the default start and end fall on one day, each
		// keeping its current time of day.
		startCalendar.set(Calendar.YEAR, year);
		startCalendar.set(Calendar.MONTH, dMonth);
		startCalendar.set(Calendar.DAY_OF_MONTH, dDay);
		startTime = startCalendar.getTime();

		endCalendar.set(Calendar.YEAR, year);
		endCalendar.set(Calendar.MONTH, dMonth);
		endCalendar.set(Calendar.DAY_OF_MONTH, dDay);
		endTime = endCalendar.getTime();

		startCalendar.setTime(startTime);
		endCalendar.setTime(endTime);

		editText_startdate.setText(sdfdate.format(startTime));
		editText_enddate.setText(sdfdate.format(endTime));

	}

	/**
	 * Returns true and shows a notice when the end date lies fewer than two whole days before the
	 * end of today. The difference is in milliseconds, and integer division truncates toward zero.
	 * With today as day 15, an end at any time on day 13 gives -2 and passes, while any time on
	 * day 14 gives -1 and is rejected.
	 */
	private boolean ComparativeDate(Date endDate) {
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(new Date());

		// Measuring against the last millisecond of today makes the result depend on the end date
		// rather than on the current time of day.
		currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
		currentCalendar.set(Calendar.MINUTE, 59);
		currentCalendar.set(Calendar.SECOND, 59);
		currentCalendar.set(Calendar.MILLISECOND, 999);

		Date currentDate = currentCalendar.getTime();
		boolean check_status = false;
		long diff = endDate.getTime() - currentDate.getTime();
		long days = diff / (1000 * 60 * 60 * 24);
		if (days > -2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.notice)).setMessage(getResources().getString(R.string.selectedOnly2Days))
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			builder.create();
			builder.show();
			check_status = true;
		}
		return check_status;
	}

	@Override
	public void onClick(View v) {
		// Today: the start is midnight of the current day and the end is the current time. The
		// date fields are disabled, so only the preset drives the range.
		if (v == radioButton_today) {
			radioButton_today.setChecked(true);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(false);
			editText_startdate.setEnabled(false);
			editText_enddate.setEnabled(false);
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime = new Date();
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
			// Builds today's 00:00:00 and 23:59:59 first, then moves both back one day through the
			// calendars. Adding -1 to DAY_OF_YEAR rolls over month and year boundaries, so day 1
			// of a month becomes the last day of the previous month.
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime = new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);

			startCalendar.setTime(startTime);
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
	public void onWebServiceReceive(String requestName, int requestCode, String result) {
		// Handles only replies for request code 0, the GetReport call made by the search button.
		if (requestCode == 0) {
			JSONObject json;
			try {
				json = new JSONObject(result);
				JSONArray jsonArray = json.getJSONArray("reports");
				if (jsonArray.length() > 0) {
					Intent intent = new Intent();
					intent.setClass(this, MileageCountView.class);
					// The whole response string is passed on, and MileageCountView parses the
					// reports array from it again.
					intent.putExtra("list", result);
					startActivity(intent);
				} else {
					ToastUtils.showShortToast(this, getResources().getString(R.string.no_result));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showShortToast(this, getResources().getString(R.string.getdataerror));
			}
		}
	}
}
