package com.elvenor.sudokuClassicGP;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views and state flags for one board square. Every field is public and is set from
 * outside this class.
 */
public class Cell {
    public TextView lblValue;
    public TextView lblNote1;
    public TextView lblNote2;
    public TextView lblNote3;
    public TextView lblNote4;
    public TextView lblNote5;
    public TextView lblNote6;
    public TextView lblNote7;
    public TextView lblNote8;
    public TextView lblNote9;
    public ImageView imgCell;
    public Button btnCell;
    public ImageView imgSelected;
    public ImageView imgSame;
    public ImageView imgWrong;
    /**
     * These flags are Boolean objects, not primitives, so each one starts as null. Using one in a
     * condition before it is assigned throws a NullPointerException.
     */
    public Boolean isSelected;            // is Cell selected (highlighted)
    public Boolean isConflicted;          // whether Cell return conflict
    public Boolean isCellFilled;          // is Cell filled (user has set/locked the value)
    public Boolean isCorrect;             // Values matches solution
    public Boolean isInCompletedBlock;    // whether Cell is in a completed 3x3 block
    public Boolean isInCompletedTempBlock;// whether Cell temporarily is in a completed 3x3 block
    public Boolean isProvided;            //whether Cell has initial value.
    public Boolean isEnteredValue;        // whether player entered value.
    /**
     * The nine note flags pair by number with lblNote1 through lblNote9.
     */
    public Boolean isEnteredNote1;        // whether player entered mark on note.
    public Boolean isEnteredNote2;        // whether player entered mark on note.
    public Boolean isEnteredNote3;        // whether player entered mark on note.
    public Boolean isEnteredNote4;        // whether player entered mark on note.
    public Boolean isEnteredNote5;        // whether player entered mark on note.
    public Boolean isEnteredNote6;        // whether player entered mark on note.
    public Boolean isEnteredNote7;        // whether player entered mark on note.
    public Boolean isEnteredNote8;        // whether player entered mark on note.
    public Boolean isEnteredNote9;        // whether player entered mark on note.
    public Boolean doesPiece1Fit;            // if piece 1 will fit.
    public Boolean doesPiece2Fit;            // if piece 2 will fit.
    public Boolean doesPiece3Fit;            // if piece 3 will fit.
    public Boolean isCellTempFilled;      // whether Cell is temporarily filled
    public Boolean isMatchSelected;      // whether this cell matches selected highlight
    public Boolean isFakeCell;           // this cell is a place holder used in animation
    public Boolean isCellAnimating;      // this is identify cell that is part of an animation.
    public Boolean isCellAnimatingWaiting;// this is identify cell that is waiting to become part of an animation.
    public double cellOrginX;             // Where we need to get back to when the layout is rearranged
    public double cellOrginY;             // Where we need to get back to when the layout is rearranged
    public double cellSize;               // How big we need to be to be back to when the layout is rearranged
}
