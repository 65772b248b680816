package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.calendar.KCalendar;

import java.util.Calendar;
import java.util.Date;

public class CalendarView extends Activity implements View.OnClickListener {

	private KCalendar calendar;
	private Activity mContext;

	String date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(CalendarView.this);
		findViewById(R.id.btn_right).setOnClickListener(CalendarView.this);

		int limit = this.getIntent().getIntExtra("limit", 0);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, limit);
		Date d = c.getTime();

		calendar = (KCalendar) findViewById(R.id.calendar);
		if (limit != 0) {
			calendar.setMaxDay(d);
		}
		final TextView tv_calendar_month = (TextView) findViewById(R.id.tv_calendar_month);
		tv_calendar_month.setText(calendar.getCalendarYear() + "/"
				+ calendar.getCalendarMonth());
		if (null != date) {
			int year = Integer.parseInt(date.split("/")[0]);
			int month = Integer.parseInt(date.split("/")[1]);
			tv_calendar_month.setText(year + "/" + month);
			calendar.showCalendar(year, month);
			calendar.setCalendarDayBgColor(date,
					R.drawable.calendar_date_focused);
		}

		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

			@Override
			public void onCalendarClick(int row, int col, String dateFormat) {
				int month = Integer.parseInt(dateFormat.split("/")[1]);

				if (calendar.getCalendarMonth() - month == 1
						|| calendar.getCalendarMonth() - month == -11) {
					calendar.lastMonth();

				} else if (month - calendar.getCalendarMonth() == 1
						|| month - calendar.getCalendarMonth() == -11) {
					calendar.nextMonth();

				} else {
					calendar.removeAllBgColor();
					calendar.setCalendarDayBgColor(dateFormat,
							R.drawable.calendar_date_focused);
					date = dateFormat;
					Intent intent = new Intent();
					intent.putExtra("Date", date);
					CalendarView.this.setResult(RESULT_OK, intent);
					finish();
				}
			}

			@Override
			public void onCalendarNorClick() {

			}
		});

		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

			@Override
			public void onCalendarDateChanged(int year, int month) {
				tv_calendar_month.setText(year + "/" + month);
			}
		});
		((ImageButton) findViewById(R.id.btn_last_month))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						calendar.lastMonth();
					}
				});

		((ImageButton) findViewById(R.id.btn_next_month))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						calendar.nextMonth();
					}
				});
		((TextView) findViewById(R.id.tv_calendar_now))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						calendar.toNow();
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
		case R.id.btn_right:

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
