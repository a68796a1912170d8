package com.elvenor.sudokuClassicGP;

import android.widget.ImageView;

/**
 * Holds the views, fill flag and position for one slot of the piece holding tray.
 */
public class PieceCell {
    // These are used for the information on each piece cell that is in the holding tray.
    public ImageView viewPieceCell;
    public ImageView viewPieceCellBackgroundBoarder;
    public ImageView viewPieceColorHighlight;
    /**
     * This is a Boolean object, so it is null until assigned, and unboxing it before then throws a
     * NullPointerException.
     */
    public Boolean   isPieceCellFilled;// Tells us if there is a piece cell in this location.
    public double pieceViewOffsetX;// These 2 values are used to get the center of the piece cell
    public double pieceViewOffsetY;
    public int intPieceLocation;// used to identify this object on any list
    public double intPieceLocationX;
    public double intPieceLocationY;
}
