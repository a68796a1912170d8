package com.elvenor.sudokuClassicGP;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.widget.RelativeLayout;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar - This view represents a calendar that shows the month's days in an array of
 * TOSCalendarCell. This calendar is self managing. When days are touched or the month is changed, the
 * days in the view are refreshed. There are some methods to adjust the month shown. This class also
 * listens for clicks from the child views and keeps the currently selected date. When a date is
 * clicked, it will call a registered listener so that the parent will be notified.
 */
public class TOSCalendar extends RelativeLayout implements TOSCalendarCell.cellClickedListener {
    // Private Member Variables
    private JSONObject histData;
    private TOSCalendarCell[] arrayCalCells;
    private Date selectedDate;
    private int displayingMonth;
    private int displayingYear;
    private Context mContext;
    private calCellClickedListener mCalCellClickedListener;
    private boolean calIsSelectable;

    // Shared calendar used by the date formatters
    private static final Calendar CAL = new GregorianCalendar();
    //================================================================================
    // lifecycle of view
    //================================================================================

    /**
     * Constructor used to create this view programmatically.
     *
     * @param selDate the currently selected date
     * @param histDta the historical data information about the puzzles
     * @param context the external context
     */
    public TOSCalendar(Context context, Date selDate, JSONObject histDta) {
        super(context);
        init(context, selDate, histDta);
    }

    /**
     * This is the boolean that is used to make sure we don't perform
     * the view layout code if we have already done it once for this
     * instance of this view.
     */
    private boolean laidOut;

    /**
     * This initializes the whole view when it is created.
     */
    private void init(final Context context, Date selDate, JSONObject histDta) {
        this.mContext = context;
        this.histData = histDta;

        // Make sure we know that we have not laid out the view yet
        laidOut = false;

        // set the selected date.
        setSelectedDate(selDate);

        // Assume the calendar is clickable for now.This can be changed later with makeSelectable()
        calIsSelectable = true;

        // Create the layout parameters to make the calendar fill up the screen.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Assign the layout parameters to the calendar
        setLayoutParams(layoutParams);

        // Set the background to black.
        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * Creates and places the calendar cells the first time the view is laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Let the super view class handle all of the layout.
        super.onLayout(changed, l, t, r, b);

        // check to see if we have already done it
        if (laidOut) {
            // onLayout runs on every layout pass. Without this guard, each pass would add another
            // 42 cells. Cell sizes are fixed by the first pass and do not follow later size
            // changes.
            return;
        }
        laidOut = true;

        // Create the array holding ALL the calendar cells (6 weeks)
        arrayCalCells = new TOSCalendarCell[42];

        // calculate the width of the day cells.
        float dayWidth = (float) getWidth() / 7;
        float dayHeight = (float) getHeight() / 6;
        //iterate through the array of calendar cells
        for (int i = 0; i < arrayCalCells.length; i++) {
            // initialize the cell
            TOSCalendarCell nextCell = new TOSCalendarCell(mContext);
            nextCell.setCellClickedListener(this);

            // set the layout parameters based on the dimension size of the cell.
            LayoutParams linLay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linLay.width = (int) dayWidth;
            linLay.height = (int) dayHeight;
            // i % 7 is the column and i / 7 is the row. For example, i = 10 goes to column 3 of
            // row 1.
            linLay.leftMargin = (int) (dayWidth * (i % 7));
            linLay.topMargin = (int) (dayHeight * (i / 7));
            nextCell.setLayoutParams(linLay);

            // asign the cell to the array
            arrayCalCells[i] = nextCell;
            // add the cell to this calendar view
            addView(nextCell);
        }
        // This runs only after arrayCalCells exists. refreshCalendar loops over the array, so it
        // cannot run before the first layout.
        refreshCalendar();
    }

    /**
     * This updates all of the date/number displays on the calendar cells.
     */
    protected void refreshCalendar() {
        // get the displayed month name
        DateFormatSymbols symbols = new DateFormatSymbols();
        // displayingMonth is 1 to 12, but Calendar months and the month-name array are 0-based,
        // hence the - 1.
        String curMonthStr = symbols.getMonths()[displayingMonth - 1];

        // go back to the Sunday on or before the first of the month
        GregorianCalendar cal = new GregorianCalendar(displayingYear, displayingMonth - 1, 1);
        // This steps back at most 6 days to the Sunday that starts the grid.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        while (day != Calendar.SUNDAY) {
            cal.add(Calendar.DATE, -1);
            day = cal.get(Calendar.DAY_OF_WEEK);
        }
        for (TOSCalendarCell nextCell : arrayCalCells) {
            nextCell.cellDate = cal.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setCalendar(CAL);
            // Dates are compared as "yyyy-MM-dd" strings, so differences in time of day do not
            // affect selection.
            if (formatter.format(nextCell.cellDate).equals(formatter.format(selectedDate))) {
                nextCell.isSelected = true;
            } else {
                nextCell.isSelected = false;
            }
            nextCell.isSelectable = calIsSelectable;
            // Future days are never selectable, whatever calIsSelectable says. cellDate is
            // midnight, so today still passes this check.
            if (nextCell.cellDate.getTime() > System.currentTimeMillis()) {
                nextCell.isSelectable = false;
            }
            // Pull from JSONObject the info to display the completed challenges.
            if (histData.has(formatter.format(nextCell.cellDate))) {
                nextCell.hasChallengePuzzle = true;
                try {
                    JSONObject cellObject = histData.getJSONObject(formatter.format(nextCell.cellDate));
                    if (cellObject.getBoolean("isWon")) {
                        nextCell.challengeCompleted = true;
                    } else {
                        nextCell.challengeCompleted = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DEVELOPER", "TOSCalendar Error retrieving Daily Challenge Historical Data for date: \"" + formatter.format(nextCell.cellDate) + "\"");
                }
            } else {
                nextCell.hasChallengePuzzle = false;
                nextCell.challengeCompleted = false;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("M");
            sdf.setCalendar(CAL);
            // Only the month number is compared, not the year. A 6-week grid cannot hold the same
            // month of another year, so this is enough. Future days in the displayed month are
            // dimmed like days of other months.
            if (Integer.parseInt(sdf.format(nextCell.cellDate)) == displayingMonth && nextCell.cellDate.getTime() <= System.currentTimeMillis()) {
                nextCell.inDisplayMonth = true;
            } else {
                nextCell.inDisplayMonth = false;
            }
            nextCell.refreshCell();
            cal.add(Calendar.DATE, 1);
        }
    }
    //================================================================================
    // info/misc functions
    //================================================================================

    /**
     * This function changes the currently displayed month and refreshes the data shown on the
     * calendar.
     * NOTE: this only shows the day and months. It does NOT imply that this month is what is
     * selected.
     *
     * @param direction number of months to move
     */
    protected void changeDisplayingMonth(int direction) {
        // direction can be any count of months, negative or positive.
        GregorianCalendar cal = new GregorianCalendar(displayingYear, displayingMonth - 1, 1);
        cal.add(Calendar.MONTH, direction);
        // check to see if our calendar data has challenge data for every day of the next month.
        if (!hasDCForAllDaysAndIsNotPastCurrMonth((GregorianCalendar) cal.clone())) {
            return;
        }
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        sdf.setCalendar(CAL);
        displayingYear = Integer.parseInt(sdf.format(date));
        sdf = new SimpleDateFormat("M");
        sdf.setCalendar(CAL);
        displayingMonth = Integer.parseInt(sdf.format(date));

        refreshCalendar();
    }

    /**
     * This gets the booleans to tell if there are months to display for the previous/next month
     */
    protected Pair<Boolean, Boolean> getBookendMonthAvailability() {
        GregorianCalendar cal = new GregorianCalendar(displayingYear, displayingMonth - 1, 1);
        cal.add(Calendar.MONTH, -1);
        // This cal is not cloned because it is replaced on the next line anyway.
        Boolean prevMonthAvail = hasDCForAllDaysAndIsNotPastCurrMonth(cal);
        cal = new GregorianCalendar(displayingYear, displayingMonth - 1, 1);
        cal.add(Calendar.MONTH, 1);
        Boolean nextMonthAvail = hasDCForAllDaysAndIsNotPastCurrMonth(cal);
        return new Pair<>(prevMonthAvail, nextMonthAvail);
    }

    /**
     * Returns true if the month of the given date is not past the current month and the
     * historical data has an entry for every day from the given date to the end of its month.
     *
     * @param cal the date to start checking from; it is advanced while checking.
     */
    private boolean hasDCForAllDaysAndIsNotPastCurrMonth(GregorianCalendar cal) {
        // get the original month
        int originalMonth = cal.get(Calendar.MONTH);
        int originalYear = cal.get(Calendar.YEAR);
        // get this current month for comparison
        GregorianCalendar currCal = new GregorianCalendar();
        int currMonth = currCal.get(Calendar.MONTH);
        int currYear = currCal.get(Calendar.YEAR);
        // check to see if month is past current month
        if (originalYear > currYear) {
            return false;
        } else if (originalYear == currYear) {
            if (originalMonth > currMonth) {
                return false;
            }
        }

        // check the historical data for the remaining days of the month
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setCalendar(CAL);
        while (cal.get(Calendar.MONTH) == originalMonth) {
            String dateStr = formatter.format(cal.getTime());
            if (histData.has(dateStr)) {
                cal.add(Calendar.DATE, 1);
            } else {
                return false;
            }
        }
        return true;
    }

    //================================================================================
    // getters and setters
    //================================================================================

    protected Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * selectedDate must not be null. This also moves the displayed month and year to the selected
     * date, but it does not refresh the cells.
     */
    protected void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        sdf.setCalendar(CAL);
        displayingYear = Integer.parseInt(sdf.format(this.selectedDate));
        sdf = new SimpleDateFormat("M");
        sdf.setCalendar(CAL);
        displayingMonth = Integer.parseInt(sdf.format(this.selectedDate));
    }

    /**
     * This does not refresh the cells. Call refreshCalendar afterwards to show the new data.
     */
    protected void setCalendarHistDate(JSONObject histDta) {
        histData = histDta;
    }

    /**
     * This gets the month that is displayed.
     *
     * @return the currently displayed month 1-12
     */
    protected int getDisplayedMonth() {
        return displayingMonth;
    }

    /**
     * This gets the year that is displayed.
     *
     * @return the year that is displayed.
     */
    protected int getDisplayedYear() {
        return displayingYear;
    }

    /**
     * This gets the month that is displayed as a string.
     *
     * @return the month as as a string. e.g. "June"
     */
    protected String getDisplayedMonthStr() {
        GregorianCalendar cal = new GregorianCalendar(displayingYear, displayingMonth - 1, 1);
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
        formatter.setCalendar(CAL);
        return formatter.format(cal.getTime());

    }

    /**
     * This gets the selected date together with its difficulty.
     *
     * @return the selected date and difficulty, e.g. "June 5 - Hard"
     */
    protected String getSelectedDateDiffStr() {
        // The pattern leaves a trailing " - ". If the entry is missing or the difficulty is not 0
        // to 3, only "June 5 - " is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d - ");
        sdf.setCalendar(CAL);
        String diffStr = sdf.format(selectedDate);
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setCalendar(CAL);
        try {
            JSONObject jSel = histData.getJSONObject(sdf.format(selectedDate));
            int intDiff = jSel.getInt("difficulty");
            switch (intDiff) {
                case 0:
                    diffStr = diffStr + mContext.getString(R.string.Easy);
                    break;
                case 1:
                    diffStr = diffStr + mContext.getString(R.string.Medium);
                    break;
                case 2:
                    diffStr = diffStr + mContext.getString(R.string.Hard);
                    break;
                case 3:
                    diffStr = diffStr + mContext.getString(R.string.Expert);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("DEVELOPER", "TOSCalendar Error retrieving Daily Challenge Historical difficulty Data for date: \"" + sdf.format(selectedDate) + "\"");
        }
        return diffStr;
    }

    /**
     * This gets the selected date as a string.
     *
     * @return the selected date, formatted "yyyy-MM-dd"
     */
    protected String getSelectedDateStr() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setCalendar(CAL);
        return formatter.format(selectedDate);

    }

    /**
     * This gets the completion status of the displayed month, counting days up to now.
     *
     * @return the string with the complete and total amount of challenge, e.g. "6/12"
     */
    protected String getDispMonthCompletionStr() {
        GregorianCalendar cal = new GregorianCalendar(displayingYear, displayingMonth - 1, 1);
        int month = cal.get(Calendar.MONTH);
        int count = 0;
        int total = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setCalendar(CAL);
        // Only days from the 1st up to now are counted, so a past month counts all its days. A day
        // with no entry still adds to total but not to count. For example, 12 days elapsed with 6
        // won gives "6/12".
        while ((cal.get(Calendar.MONTH) == month) && (cal.getTime().getTime() <= System.currentTimeMillis())) {
            total += 1;
            String dateStr = formatter.format(cal.getTime());
            try {
                JSONObject jSel = histData.getJSONObject(dateStr);
                if (jSel.getBoolean("isWon")) {
                    count += 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("DEVELOPER", "TOSCalendar Error retrieving Daily Challenge Historical isWon Data for date: \"" + dateStr + "\"");
            }
            // add a day to the cal to go to the next day
            cal.add(Calendar.DATE, 1);
        }
        return Integer.toString(count) + "/" + Integer.toString(total);
    }

    /**
     * This gets the difficulty of the currently selected date.
     *
     * @return integer with the difficulty, 1 if it cannot be found
     */
    protected int getSelectedDifficulty() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setCalendar(CAL);
        if (histData.has(sdf.format(selectedDate))) {
            try {
                JSONObject jSel = histData.getJSONObject(sdf.format(selectedDate));
                return jSel.getInt("difficulty");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("DEVELOPER", "TOSCalendar Error retrieving Daily Challenge difficulty for date: \"" + sdf.format(selectedDate) + "\"");
            }
        }
        // 1 is returned when there is no entry for the selected date or the lookup fails.
        return 1;
    }

    /**
     * This sets whether the calendar days can be selected.
     *
     * @param isSelectable boolean, true to allow calendar days to be clicked.
     */
    protected void makeSelectable(boolean isSelectable) {
        calIsSelectable = isSelectable;
    }

    /**
     * This figures out the best time for a given day of the week. e.g. What is the best time for
     * all Mondays.
     *
     * @param dateStr - the date whose day of the week is used to find all other matches.
     * @return -the best time string e.g. "2:35"
     */
    protected String getDayOfWeekBestTime(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setCalendar(CAL);
        int bestTimeSec = 0;
        // If dateStr cannot be parsed, this fallback date is used, and it falls on a Monday.
        GregorianCalendar cal = new GregorianCalendar(2018, Calendar.JANUARY, 1);
        Date cellDate = cal.getTime();
        try {
            cellDate = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("DEVELOPER", "TOSCalendar Error parsing in progress challenge date: \"" + dateStr + "\"");
        }
        cal = new GregorianCalendar();
        cal.setTime(cellDate);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        cal = new GregorianCalendar(2018, Calendar.JANUARY, 1);
        // The loop scans every day from the start date up to now, so it runs one more iteration
        // each day. Each matching day with no entry logs an error.
        while (cal.getTime().getTime() <= System.currentTimeMillis()) {
            if (cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
                try {
                    JSONObject jSel = histData.getJSONObject(formatter.format(cal.getTime()));
                    int aBestTimeSec = jSel.getInt("bestTime");
                    // A bestTime of 0 means no time, so the smallest non-zero time is kept. If no
                    // time is found, the result is "0:00".
                    if (bestTimeSec == 0) {
                        bestTimeSec = aBestTimeSec;
                    } else if ((aBestTimeSec != 0) && (aBestTimeSec < bestTimeSec)) {
                        bestTimeSec = aBestTimeSec;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DEVELOPER", "TOSCalendar getDayOfWeekBestTime Error retrieving Daily Challenge difficulty for date: \"" + formatter.format(cal.getTime()) + "\"");
                }
            }
            // add a day to the cal to go to the next day
            cal.add(Calendar.DATE, 1);
        }
        // For example, 155 seconds gives "2:35". Minutes are not padded or split into hours, so
        // 3725 seconds gives "62:05".
        int minutes = bestTimeSec / 60;
        int seconds = bestTimeSec - minutes * 60;
        DecimalFormat sFormatter = new DecimalFormat("00");
        return minutes + ":" + sFormatter.format(seconds);
    }

    //================================================================================
    // Cell Interaction
    //================================================================================

    /* **WHEN CELL IS CLICKED******************************************************** */
    @Override
    public void onCellClicked(TOSCalendarCell cellClicked) {
        // selectedDate is set directly rather than through setSelectedDate. Clicking a day from an
        // adjacent month therefore does not change the displayed month.
        selectedDate = cellClicked.cellDate;
        refreshCalendar();
        calCellClicked();
    }

    //================================================================================
    // Calendar Cell Listener
    //================================================================================

    public interface calCellClickedListener {
        /**
         * This is called when a date in the calendar is clicked.
         *
         * @param dateClicked the date that was clicked on the calendar.
         */
        void onCalCellClicked(Date dateClicked);
    }

    /**
     * This causes the listener for the clicked cell to be executed.
     */
    private void calCellClicked() {
        // The listener is optional. Without one, the click only updates the selection.
        if (mCalCellClickedListener != null) {
            mCalCellClickedListener.onCalCellClicked(selectedDate);
        }
    }

    /**
     * This sets up the listener that is called when this selects a different date.
     *
     * @param listener the object that will be called when a new date is clicked.
     */
    public void setCellClickedListener(calCellClickedListener listener) {
        mCalCellClickedListener = listener;
    }
}
