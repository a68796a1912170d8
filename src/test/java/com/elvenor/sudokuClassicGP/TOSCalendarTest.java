/*
 * Robolectric tests for the daily challenge calendar. Each test stores a history object in shared
 * preferences, launches the main activity and takes the calendar as the first child of its content
 * frame. The helpers build the history keys, the per-day entries and day offsets from today. The
 * tests cover three things: what each of the 42 cells shows, which taps are accepted, and the
 * queries the calendar answers about a history spanning several months.
 */
package com.elvenor.sudokuClassicGP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvenor.helpers.TOSTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Native graphics mode is what lets the first test draw the decor view into a bitmap and save it
 * as an image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TOSCalendarTest extends TOSTestBase {
    private static String key(Date date) {
        // The key uses the default time zone, so it matches both the history keys and the string
        // returned by getSelectedDateStr; the fifth of March gives a key ending in -03-05.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static JSONObject entry(int difficulty, boolean isWon, int bestTime) throws Exception {
        return new JSONObject().put("difficulty", difficulty).put("isWon", isWon).put("bestTime", bestTime);
    }

    private static Date daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day.getTime();
    }

    private TOSCalendar launchWithHistory(JSONObject history) throws Exception {
        // commit writes synchronously, so the history is stored before launch builds the calendar.
        prefs().edit().putString("dailyChallengeHistData", history.toString()).commit();
        MainActivity activity = launch();
        // The cast fails unless the content frame's first child is the calendar.
        return (TOSCalendar) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TOSCalendarCell cell(TOSCalendar calendar, int index) {
        return (TOSCalendarCell) calendar.getChildAt(index);
    }

    @Test
    public void launchShowsTheDailyChallengeCalendar() throws Exception {
        // Today is unplayed, the two previous days are won, and four days ago is lost, so the
        // cells show a mix of states.
        JSONObject history = new JSONObject()
                .put(key(daysFromToday(0)), entry(2, false, 0))
                .put(key(daysFromToday(-1)), entry(1, true, 155))
                .put(key(daysFromToday(-2)), entry(0, true, 200))
                .put(key(daysFromToday(-4)), entry(3, false, 0));
        TOSCalendar calendar = launchWithHistory(history);

        View screen = activityController.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/calendar.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // 42 cells make six rows of seven days.
        assertEquals(42, calendar.getChildCount());
        // Cell 0's background is taken as the unhighlighted colour that the other cells are
        // compared with.
        int plainColor = ((ColorDrawable) cell(calendar, 0).getBackground()).getColor();
        int selectedCells = 0;
        for (int i = 0; i < 42; i++) {
            TOSCalendarCell cell = cell(calendar, i);
            String day = key(cell.cellDate);
            boolean won = history.has(day) && history.getJSONObject(day).getBoolean("isWon");
            // Child 1 is visible only for days in the history, and child 0 only for won days.
            assertEquals(day, history.has(day) ? View.VISIBLE : View.INVISIBLE, cell.getChildAt(1).getVisibility());
            assertEquals(day, won ? View.VISIBLE : View.INVISIBLE, cell.getChildAt(0).getVisibility());
            assertNotNull(((ImageView) cell.getChildAt(0)).getDrawable());
            // Future days must be at exactly half alpha, since the tolerance is zero.
            if (cell.cellDate.after(new Date())) assertEquals(0.5f, cell.getChildAt(1).getAlpha(), 0f);
            // A cell counts once if its colour differs or it is marked selected, and that cell
            // must be today.
            if (((ColorDrawable) cell.getBackground()).getColor() != plainColor || cell.isSelected) {
                assertEquals(key(new Date()), day);
                selectedCells++;
            }
        }
        assertEquals(1, selectedCells);
    }

    @Test
    public void tappingADaySelectsItUnlessItIsFutureOrTheCalendarIsUnselectable() throws Exception {
        TOSCalendar calendar = launchWithHistory(new JSONObject());
        List<Date> told = new ArrayList<>();
        // The listener records every date it is told about, in order.
        calendar.setCellClickedListener(told::add);
        TOSCalendarCell firstDay = cell(calendar, 0);
        // The last cell is expected to be a future day, so tapping it later must report nothing.
        int plainColor = ((ColorDrawable) cell(calendar, 41).getBackground()).getColor();

        firstDay.getChildAt(1).performClick();
        assertEquals(List.of(firstDay.cellDate), told);
        assertEquals(key(firstDay.cellDate), calendar.getSelectedDateStr());
        assertNotEquals(plainColor, ((ColorDrawable) firstDay.getBackground()).getColor());

        cell(calendar, 41).getChildAt(1).performClick();
        assertEquals(1, told.size());

        // Once the calendar is unselectable and refreshed, a tap on a past day reports nothing.
        calendar.makeSelectable(false);
        calendar.refreshCalendar();
        cell(calendar, 1).getChildAt(1).performClick();
        assertEquals(1, told.size());
    }

    @Test
    public void calendarQueriesAnswerFromTheHistory() throws Exception {
        // Every day of the previous, this and the next month has a puzzle; even days are won.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        Date previousMonth = day.getTime();
        int previousMonthDays = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        // History starts on the 1st of the latest earlier month that does not begin on a Sunday,
        // so that month's grid begins with days that have none.
        int monthsBack = 1;
        // monthsBack counts the steps taken; if the previous month starts on a Sunday and the one
        // before on a Tuesday, it ends at 2.
        for (; day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY; monthsBack++) day.add(Calendar.MONTH, -1);
        Date firstMonth = day.getTime();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 2);
        end.set(Calendar.DAY_OF_MONTH, 1);
        JSONObject history = new JSONObject();
        for (; day.before(end); day.add(Calendar.DATE, 1)) {
            // The fourteenth, for example, gets difficulty 2 and is won.
            history.put(key(day.getTime()), entry(day.get(Calendar.DAY_OF_MONTH) % 4, day.get(Calendar.DAY_OF_MONTH) % 2 == 0, 0));
        }
        history.getJSONObject(key(daysFromToday(0))).put("difficulty", 2).put("bestTime", 155);
        // This 200 on the same weekday is slower than today's 155, so the best time stays 155
        // seconds, shown as 2:35.
        history.getJSONObject(key(daysFromToday(-14))).put("bestTime", 200);
        history.getJSONObject(key(daysFromToday(-1))).put("bestTime", 60);
        TOSCalendar calendar = launchWithHistory(history);
        int thisMonth = calendar.getDisplayedMonth();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        assertEquals(key(new Date()), calendar.getSelectedDateStr());
        assertEquals(2, calendar.getSelectedDifficulty());
        assertEquals(new SimpleDateFormat("MMMM d").format(new Date()) + " - Hard", calendar.getSelectedDateDiffStr());
        // The same weekday a week ago has a zero time, which is skipped; another weekday is faster.
        assertEquals("2:35", calendar.getDayOfWeekBestTime(key(new Date())));
        // Only even days up to today are won, so on the fifteenth the string is 7/15.
        assertEquals(today / 2 + "/" + today, calendar.getDispMonthCompletionStr());
        assertEquals(new Pair<>(true, false), calendar.getBookendMonthAvailability());

        // The next month is past the current one.
        calendar.changeDisplayingMonth(1);
        // Asking for a month after the current one leaves the display unchanged.
        assertEquals(thisMonth, calendar.getDisplayedMonth());

        calendar.changeDisplayingMonth(-1);
        assertEquals(new SimpleDateFormat("MMMM").format(previousMonth), calendar.getDisplayedMonthStr());
        assertEquals(previousMonthDays / 2 + "/" + previousMonthDays, calendar.getDispMonthCompletionStr());
        // An earlier month is offered only when the history reaches back past the previous month.
        assertEquals(new Pair<>(monthsBack > 1, true), calendar.getBookendMonthAvailability());

        // Days without a puzzle show no star, whatever day their cell showed before.
        calendar.changeDisplayingMonth(1 - monthsBack);
        // firstMonth does not start on Sunday, so the grid's first cell falls in the month before
        // and has no puzzle.
        assertFalse(cell(calendar, 0).hasChallengePuzzle);
        for (int i = 0; i < 42; i++) {
            TOSCalendarCell cell = cell(calendar, i);
            if (!cell.hasChallengePuzzle) assertEquals(key(cell.cellDate), View.INVISIBLE, cell.getChildAt(0).getVisibility());
        }

        // The month before has no history.
        calendar.changeDisplayingMonth(-1);
        // The step back is refused, so firstMonth is still shown.
        assertEquals(new SimpleDateFormat("MMMM").format(firstMonth), calendar.getDisplayedMonthStr());

        // With an empty history, difficulty falls back to 1 and the difficulty name is empty.
        calendar.setCalendarHistDate(new JSONObject());
        assertEquals(1, calendar.getSelectedDifficulty());
        assertEquals(new SimpleDateFormat("MMMM d").format(new Date()) + " - ", calendar.getSelectedDateDiffStr());
    }
}
