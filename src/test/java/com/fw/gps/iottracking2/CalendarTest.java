/*
 * Robolectric tests of the CalendarView date picker and its KCalendar grid. They cover the month
 * navigation buttons, how days outside the shown month look and behave, and the Date string the
 * activity returns when a day is picked.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.CalendarView;
import com.fw.gps.iottracking2.calendar.KCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static TextView cell(KCalendar calendar, int row, int col) {
        // Row 0 is the KCalendar's second child, so the first child is skipped; within a row, col
        // indexes the day cells from 0 to 6.
        return (TextView) ((ViewGroup) calendar.getChildAt(row + 1)).getChildAt(col);
    }

    private static String month(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_calendar_month)).getText().toString();
    }

    @Test
    public void movesBetweenMonthsGreysNeighboursAndAnswersThePickedDay() {
        CalendarView activity = Robolectric.buildActivity(CalendarView.class, new Intent()).setup().get();
        KCalendar calendar = activity.findViewById(R.id.calendar);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;

        activity.findViewById(R.id.btn_next_month).performClick();
        // From December, the next month is January of the following year.
        assertEquals(month == 12 ? (year + 1) + "/1" : year + "/" + (month + 1), month(activity));
        activity.findViewById(R.id.btn_last_month).performClick();
        // Two clicks back from next month land on the previous month, wrapping to December of the
        // year before when the current month is January.
        activity.findViewById(R.id.btn_last_month).performClick();
        assertEquals(month == 1 ? (year - 1) + "/12" : year + "/" + (month - 1), month(activity));
        activity.findViewById(R.id.tv_calendar_now).performClick();
        assertEquals(year + "/" + month, month(activity));

        // The 42nd cell always holds a day of the next month; the third row's first one a day of this month.
        assertNotEquals(cell(calendar, 5, 6).getCurrentTextColor(), cell(calendar, 2, 0).getCurrentTextColor());

        TextView day = cell(calendar, 2, 0);
        day.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is year/month/day with month and day zero-padded; for example 2025, 3 and day
        // 9 give 2025/03/09.
        assertEquals(String.format("%d/%02d/%02d", year, month, Integer.parseInt(day.getText().toString())),
                shadowOf(activity).getResultIntent().getStringExtra("Date"));
    }

    @Test
    public void aNeighbouringMonthsDayTurnsThePageAndDaysPastTheLimitDoNotPick() {
        CalendarView activity = Robolectric.buildActivity(CalendarView.class, new Intent()).setup().get();
        KCalendar calendar = activity.findViewById(R.id.calendar);
        calendar.showCalendar(2025, 1);
        // January 2025 begins on a Wednesday, so the first cell holds December 29 and each week
        // row starts on Sunday.
        assertEquals("29", cell(calendar, 0, 0).getText().toString());
        cell(calendar, 0, 0).performClick();
        assertEquals("2024/12", month(activity));
        // On the December 2024 page the 42nd cell is January 11, so clicking it returns to January
        // 2025.
        cell(calendar, 5, 6).performClick();
        assertEquals("2025/1", month(activity));
        // Clicking days of a neighbouring month only turns the page; nothing is picked.
        assertFalse(activity.isFinishing());

        activity = Robolectric.buildActivity(CalendarView.class, new Intent().putExtra("limit", 1)).setup().get();
        calendar = activity.findViewById(R.id.calendar);
        // With the limit extra set to 1, a day in the same month a year ahead must not finish the
        // activity.
        calendar.showCalendar(calendar.getCalendarYear() + 1, calendar.getCalendarMonth());
        cell(calendar, 2, 0).performClick();
        assertFalse(activity.isFinishing());
    }
}
