/*
 * Month grid view. The constructor builds a weekday header and a 6 x 7 grid of cells, and each
 * cell's click goes to onDayClick with its row and column. fill computes the days shown, starting
 * from the Sunday on or before the 1st, and stores each as a "yyyy/MM/dd" string in dates; click
 * handling, maxDay checks and background lookups all use that string. showCalendar, setMaxDay,
 * setCalendarDayBgColor and removeAllBgColor each re-run fill. Days after maxDay are drawn
 * lighter, and their clicks go to onCalendarNorClick.
 */
package com.fw.gps.iottracking2.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 月历：一个月的日期排成 6 行 7 列（周日在前），相邻月份的日期变灰；月份从 1 开始，日期为 "yyyy/MM/dd"。
 */
public class KCalendar extends LinearLayout {

	private static final int ROWS = 6;
	private static final int COLS = 7;

	/**
	 * Year first with zero-padded month and day, so plain string compareTo follows day order;
	 * afterMaxDay relies on this.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	private TextView[][] cells = new TextView[ROWS][COLS];
	private String[][] dates = new String[ROWS][COLS];
	private int calendarYear;
	private int calendarMonth;
	private Date maxDay;
	/**
	 * Keyed by the same "yyyy/MM/dd" string as dates; values are drawable resource ids.
	 */
	private Map<String, Integer> dayBgColors = new HashMap<String, Integer>();
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		LinearLayout week = new LinearLayout(context);
		for (int col = 0; col < COLS; col++) {
			// getShortWeekdays is indexed by Calendar constants (SUNDAY is 1, SATURDAY is 7), so
			// column 0 gets Sunday and index 0 of the array goes unused.
			week.addView(newCell(weekdays[Calendar.SUNDAY + col]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(week);
		for (int row = 0; row < ROWS; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < COLS; col++) {
				final int r = row;
				final int c = col;
				cells[row][col] = newCell("");
				cells[row][col].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDayClick(r, c);
					}
				});
				line.addView(cells[row][col], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			}
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		Calendar now = Calendar.getInstance();
		// At construction no listener is set yet, so this first showCalendar fires no date-changed
		// callback.
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	private TextView newCell(String text) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		return tv;
	}

	private void onDayClick(int row, int col) {
		// dates is filled during construction, so a click always has a date string to check.
		if (afterMaxDay(dates[row][col])) {
			if (onCalendarClickListener != null) {
				onCalendarClickListener.onCalendarNorClick();
			}
		} else if (onCalendarClickListener != null) {
			onCalendarClickListener.onCalendarClick(row, col, dates[row][col]);
		}
	}

	private boolean afterMaxDay(String date) {
		// Only the day part of maxDay is compared, so maxDay itself stays clickable; with no
		// maxDay set, every day is clickable.
		return maxDay != null && date.compareTo(sdf.format(maxDay)) > 0;
	}

	/** 显示某年某月（月份从 1 开始） */
	public void showCalendar(int year, int month) {
		calendarYear = year;
		calendarMonth = month;
		fill();
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(year, month);
		}
	}

	private void fill() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months are zero-based, hence the minus 1. clear() first drops the current time
		// fields.
		c.set(calendarYear, calendarMonth - 1, 1);
		// Steps back to Sunday. If the 1st is a Wednesday (DAY_OF_WEEK 4), it adds 1 - 4 = -3
		// days; if the 1st is a Sunday, it adds 0. Forty-two cells always cover the at most 6
		// leading days plus 31 days.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				dates[row][col] = sdf.format(c.getTime());
				cells[row][col].setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
				// Days from neighbouring months are grey even when they fall after maxDay, but
				// their clicks still pass through the maxDay check.
				if (c.get(Calendar.MONTH) != calendarMonth - 1) {
					cells[row][col].setTextColor(Color.parseColor("#9E9E9E"));
				} else if (afterMaxDay(dates[row][col])) {
					cells[row][col].setTextColor(Color.parseColor("#D6D6D6"));
				} else {
					cells[row][col].setTextColor(Color.parseColor("#212121"));
				}
				Integer bg = dayBgColors.get(dates[row][col]);
				// Resource 0 clears a background left from the previous month's fill.
				cells[row][col].setBackgroundResource(bg != null ? bg : 0);
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	public void lastMonth() {
		// Wraps the year: going back from month 1 shows month 12 of the previous year.
		if (calendarMonth == 1) {
			showCalendar(calendarYear - 1, 12);
		} else {
			showCalendar(calendarYear, calendarMonth - 1);
		}
	}

	public void nextMonth() {
		if (calendarMonth == 12) {
			showCalendar(calendarYear + 1, 1);
		} else {
			showCalendar(calendarYear, calendarMonth + 1);
		}
	}

	public void toNow() {
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	public int getCalendarMonth() {
		return calendarMonth;
	}

	/** 此日之后的日期不可选 */
	public void setMaxDay(Date maxDay) {
		// Refilling is needed so the text colours match the new limit.
		this.maxDay = maxDay;
		fill();
	}

	/** 设置某天（"yyyy/MM/dd"）的背景 */
	public void setCalendarDayBgColor(String date, int drawable) {
		// The date must be in exactly "yyyy/MM/dd" form, or it never matches a cell.
		dayBgColors.put(date, drawable);
		fill();
	}

	public void removeAllBgColor() {
		dayBgColors.clear();
		fill();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener onCalendarClickListener) {
		this.onCalendarClickListener = onCalendarClickListener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener onCalendarDateChangedListener) {
		this.onCalendarDateChangedListener = onCalendarDateChangedListener;
	}

	public interface OnCalendarClickListener {
		/**
		 * dateFormat is the cell's "yyyy/MM/dd" string.
		 */
		void onCalendarClick(int row, int col, String dateFormat);

		void onCalendarNorClick();
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}
}
