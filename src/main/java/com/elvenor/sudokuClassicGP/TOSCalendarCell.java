package com.elvenor.sudokuClassicGP;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cell - This view represents a calendar cell which shows the date number and a star for a
 * completed challenge
 */
public class TOSCalendarCell extends RelativeLayout {
    // Private Member Variables
    private Context mContext;

    // Cell state flags set by the parent calendar
    boolean isSelectable;
    /**
     * These flags default to false. TOSCalendar sets them on every refresh, and refreshCell then
     * reads them.
     */
    boolean isSelected;
    boolean hasChallengePuzzle;
    boolean inDisplayMonth;
    boolean challengeCompleted;

    // Concrete views (UI)
    private Button btnDayNumber;
    private ImageView ivCompletedStar;

    private cellClickedListener mCellClickedListener;
    // Public info variables
    Date cellDate;
    //================================================================================
    // lifecycle of view
    //================================================================================

    /**
     * Constructor used to create this view programmatically.
     *
     * @param context the external context
     */
    public TOSCalendarCell(Context context) {
        super(context);
        init(context);
    }

    /**
     * This is the boolean that is used to make sure we don't perform
     * the view layout code if we have already done it once for this
     * instance of this view.
     */
    private boolean laidOut;

    /**
     * This initializes the whole view when it is created.
     * @param context - external context. e.g. reference to activity etc.
     */
    private void init(final Context context) {
        this.mContext = context;
        // Make sure we know that we have not laid out the view yet
        laidOut = false;

        // Create the layout parameters to make the cell fill up the parent calendar.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Assign the layout parameters to the cell
        setLayoutParams(layoutParams);

        // Create the completion star first so it is below the button (it can start hidden)
        ivCompletedStar = new ImageView(mContext);
        ivCompletedStar.setImageResource(R.drawable.tos_calendar_star);
        ivCompletedStar.setPadding(0, 0, 0, 0);
        addView(ivCompletedStar);

        // create the day number button over it (it can start hidden)
        btnDayNumber = new Button(mContext);
        btnDayNumber.setTextColor(Color.BLACK);
        btnDayNumber.setGravity(Gravity.CENTER);
        // Removing the default button background lets the star added beneath it show through.
        btnDayNumber.setBackgroundResource(0);
        btnDayNumber.setPadding(0, 0, 0, 0);
        btnDayNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TOSCalendarCell.this.cellClicked();
            }
        });
        // The cell starts out selectable, but the parent calendar overwrites this on each refresh.
        isSelectable = true;
        addView(btnDayNumber);
    }

    /**
     * Sizes the day number and star to the cell the first time the view is laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Let the super view class handle all of the layout.
        super.onLayout(changed, l, t, r, b);

        // check to see if we have already done it
        if (laidOut) {
            return;
        }
        laidOut = true;

        // set the font size to be 60% of the hieght of the cell.
        btnDayNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getHeight() * .60));

        // create the layout params so that we can place the button at the right location
        LayoutParams linLay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The button and the star share one LayoutParams instance, so changing it for one changes
        // both. The size is fixed by the first layout.
        linLay.width = getWidth();
        linLay.height = getHeight();
        linLay.leftMargin = 0;
        linLay.topMargin = 0;

        // set the layout params to the button
        btnDayNumber.setLayoutParams(linLay);
        ivCompletedStar.setLayoutParams(linLay);
    }

    /**
     * This handles what needs to happen when the user touches a cell.
     */
    private void cellClicked() {
        // Clicks on days that are not selectable are ignored here, before the listener is called.
        if (!isSelectable) {
            return;
        }
        if (mCellClickedListener != null) {
            mCellClickedListener.onCellClicked(this);
        }
    }
    //================================================================================
    // Cell Listener
    //================================================================================

    public interface cellClickedListener {
        /**
         * This is called when a cell is clicked.
         * @param cellClicked the cell clicked, used to identify which cell was clicked.
         */
        void onCellClicked(TOSCalendarCell cellClicked);
    }

    /**
     * This sets the listener that is called when the cell is clicked.
     */
    public void setCellClickedListener(cellClickedListener listener) {
        mCellClickedListener = listener;
    }

    /**
     * This executes the code which changes the appearance of the cell based on the class
     * boolean variables which are set in the parent calendar controlling what the cell shows.
     */
    protected void refreshCell() {
        SimpleDateFormat sdf = new SimpleDateFormat("d");
        btnDayNumber.setText(sdf.format(cellDate));
        // A light cell keeps the black number readable on the calendar's black background, and
        // the selected day is blue.
        setBackgroundColor(isSelected ? Color.rgb(144, 202, 249) : Color.WHITE);
        // Days outside the displayed month, or in the future, show at half opacity.
        if (inDisplayMonth) {
            btnDayNumber.setAlpha(1);
        } else {
            btnDayNumber.setAlpha(0.5f);
        }
        if (challengeCompleted) {
            ivCompletedStar.setVisibility(VISIBLE);
        } else {
            ivCompletedStar.setVisibility(INVISIBLE);
        }
        // Days without a puzzle hide their number, but the star's visibility is set on its own,
        // above.
        if (hasChallengePuzzle) {
            btnDayNumber.setVisibility(VISIBLE);
        } else {
            btnDayNumber.setVisibility(INVISIBLE);
        }
    }
}
