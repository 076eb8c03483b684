/*
 * Grid sizes for each puzzle size; the number in each name equals its COLS times ROWS, for example
 * 3 × 2 = 6 and 8 × 6 = 48.
 */
package com.dalrelio.puzzlecats.utils;

public class Constants {


    //-----cols------
    public static final int COLS_6 = 3;
    public static final int COLS_12 = 4;
    public static final int COLS_24 = 6;
    public static final int COLS_48 = 8;
    //-----rows------
    public static final int ROWS_6 = 2;
    public static final int ROWS_12 = 3;
    public static final int ROWS_24 = 4;
    public static final int ROWS_48 = 6;
}
