/*
 * Lays out rows of text cells as a fixed-width plain-text or HTML table. Callers build it with
 * tr(), td() and cdata(); td() is ignored before any tr(), and cdata() is ignored before any td().
 * format() first runs calculateWidths() to give each column an actual width. It then wraps every
 * cell to the width of the columns it spans and prints each row line by line, padding shorter
 * cells with blank lines. Spanned columns hold FakeCell placeholders, so cell index and column
 * index stay equal.
 */
package ru.talriria.util;

import java.util.ArrayList;
import java.util.List;

public class TextTable {
    public static final String TAG = "TextTable";

    private boolean mHtmlFlag = false;
    private boolean mBorderFlag = false;
    private String mSpaceText = " ";
    private String mNewLineText = "\n";

    /**
     * Rows in insertion order. mLastRow and mLastCell are the builder cursor that td() and cdata()
     * append to.
     */
    private List<List<Cell>> mTableRowsList = new ArrayList<List<Cell>>();
    private List<Cell> mLastRow = null;
    private Cell mLastCell = null;
    /**
     * One entry per column index, created and filled by calculateWidths().
     */
    private List<CellWidth> mColumnWidthList = new ArrayList<CellWidth>();
    private int mTableWidth;

    /**
     * In HTML mode, padding spaces become &nbsp; and each line ends with <br> so browsers keep the
     * column alignment.
     */
    public TextTable(int tableWidth, boolean html, boolean border) {
        mLastRow = null;
        mLastCell = null;
        mTableWidth = tableWidth;
        mHtmlFlag = html;
        mBorderFlag = border;
        if ( html ) {
            mSpaceText = "&nbsp;";
            mNewLineText = "<br>\n";
        }
    }

    public TextTable tr() {
        mLastCell = null;
        mLastRow = new ArrayList<Cell>();
        mTableRowsList.add(mLastRow);
        return this;
    }

    public TextTable td(Alignment alignment, int colspan, int width, boolean bold) {
        if ( mLastRow != null ) {
            mLastCell = new Cell(alignment, colspan, width, bold);
            mLastRow.add(mLastCell);

            // A cell with colspan 3 adds two placeholders, so the next td() lands at column index
            // 3.
            for ( int i=1 ; i<colspan ; i++ ) {
                mLastRow.add(new FakeCell()); //add fake cells for correct width matching
            }
        }
        return this;
    }

    public TextTable cdata(String text) {
        if ( mLastCell != null ) {
            mLastCell.addText(text);
        }
        return this;
    }

    public String format() {
        calculateWidths();
        StringBuilder bilder = new StringBuilder();
        if ( mHtmlFlag ) {
            bilder.append("<tt>");
            if ( mBorderFlag ) {
                // Each column adds its width plus one separator, and the trailing one is dropped.
                // Widths 5 and 7 give an underlined run of 13 spaces that draws the top border.
                int totalWidth = 0;
                for ( CellWidth cellWidth : mColumnWidthList ) {
                    totalWidth += (cellWidth.actual + 1);
                }
                bilder.append("<u>"); //ability to insert h-lines
                bilder.append(Util.fillStr(mSpaceText, totalWidth-1));
                bilder.append("</u>");
                bilder.append(mNewLineText);
            }
        }

        int rowCount = mTableRowsList.size();
        for ( int nRow=0 ; nRow<rowCount ; nRow++ ) {
            List<Cell> row = mTableRowsList.get(nRow);

            // Starting at 1 means a row whose cells wrap to no lines still prints one line.
            int lineCount = 1;
            int cellCount = row.size();
            for ( int nCell=0 ; nCell<cellCount ; nCell++ ) {
                Cell cell = row.get(nCell);
                if ( cell instanceof FakeCell ) {
                    continue;
                }

                // nCell is both the cell index and the first column it spans, so wrap() measures
                // the summed width from here.
                cell.wrap(nCell);
                lineCount = Math.max(lineCount, cell.getHeight());
            }

            for ( int lineNo=0 ; lineNo<lineCount ; lineNo++ ) {
                boolean bottomLineFlag = (lineNo==lineCount-1);
                if ( mHtmlFlag && mBorderFlag && bottomLineFlag ) {
                    bilder.append("<u>"); //ability to insert h-lines
                }

                cellCount = row.size();
                for ( int i=0 ; i<cellCount ; i++ ) {
                    if ( i > 0 ) {
                        // The separator is written before the FakeCell skip, so a spanned row
                        // outputs the same number of separators as an unspanned row.
                        bilder.append(mBorderFlag ? "|" : mSpaceText);
                    }
                    Cell cell = row.get(i);

                    if ( cell instanceof FakeCell ) {
                        continue;
                    }

                    Alignment alignment = cell.getAlignment();
                    alignment = (alignment != null) ? alignment : Alignment.LEFT;
                    // A spanning cell gets the sum of its columns' widths but not the separators
                    // inside the span.
                    int maxWidth = getColumnWidth(i, cell.getColspan());

                    String line = alignment.align(cell.getLine(lineNo), maxWidth);
                    if ( mHtmlFlag ) {
                        // Spaces are replaced only after alignment, so padding added by align is
                        // also turned into &nbsp;.
                        line = line.replaceAll(" ", mSpaceText);
                        if ( cell.isBold() ) {
                            line = "<b>" + line + "</b>";
                        }
                    }
                    bilder.append(line);
                }
                if ( mHtmlFlag && mBorderFlag && bottomLineFlag ) {
                    bilder.append("</u>"); //ability to insert h-lines
                }
                bilder.append(mNewLineText);
            }
        }
        if ( mHtmlFlag ) {
            bilder.append("</tt>");
        }
        return bilder.toString();
    }

    /**
     * Sums actual widths over the spanned columns. For example, widths 5 and 7 with colspan 2 give
     * 12.
     */
    private int getColumnWidth(int nFrom, int colspan) {
        int width = 0;
        for ( int i=0 ; i<colspan ; i++ ) {
            CellWidth cellWidth = mColumnWidthList.get(nFrom+i);
            width += (cellWidth==null) ? 0 : cellWidth.actual;
        }
        return width;
    }

    private void calculateWidths() {
        int widthCount = 0;

        int rowCount = mTableRowsList.size();
        for ( int nRow=0 ; nRow<rowCount ; nRow++ ) {
            List<Cell> row = mTableRowsList.get(nRow);

            int cellCount = row.size();
            // Counts placeholders too, so this is the number of columns in the widest row.
            widthCount = Math.max(widthCount, cellCount);

            for ( int nCell=0 ; nCell<cellCount ; nCell++ ) {
                if ( nCell >= mColumnWidthList.size() ) {
                    mColumnWidthList.add(new CellWidth());
                }

                Cell cell = row.get(nCell);
                if ( cell instanceof FakeCell ) {
                    continue;
                }

                cell.countWidth();
                CellWidth cellWidth = cell.getWidth();

                CellWidth maxWidth = mColumnWidthList.get(nCell);
                // A spanning cell's one-line width is charged entirely to its first column. Only
                // single-column cells raise min and fixed.
                maxWidth.max = Math.max(maxWidth.max, cellWidth.max);

                if ( cell.getColspan() == 1 ) {
                    maxWidth.min = Math.max(maxWidth.min, cellWidth.min);
                    maxWidth.fixed = Math.max(maxWidth.fixed, cellWidth.fixed);
                }
            }
        }

        // n columns need n-1 separators. A width of 40 with 3 columns leaves 38 for text.
        int innerWidth = mTableWidth - widthCount + 1;

        int minSum = 0;
        int maxSum = 0;
        int fixedSum = 0;
        int notFixedCount = 0;
        for ( CellWidth cellWidth : mColumnWidthList ) {
            // A fixed width overrides the measured min and max, and the column is kept out of the
            // free sums.
            if ( cellWidth.fixed > 0 ) {
                cellWidth.min = cellWidth.fixed;
                cellWidth.max = cellWidth.fixed;
                cellWidth.actual = cellWidth.fixed;
                fixedSum += cellWidth.fixed;
            } else {
                minSum += cellWidth.min;
                maxSum += cellWidth.max;
                notFixedCount++;
            }
        }
        int widthForAllocation = innerWidth - fixedSum;

        // With no room left for free columns, each gets width 1. Fixed columns are scaled into
        // what remains: inner 20, fixed 30 and 10, and one free column give calc 19, so the widths
        // are 14, 4 and 1.
        if ( widthForAllocation <= notFixedCount  ) {
            int calc = innerWidth - notFixedCount;
            for ( CellWidth cellWidth : mColumnWidthList ) {
                if ( cellWidth.fixed > 0 ) {
                    cellWidth.actual = (cellWidth.actual*calc)/fixedSum;
                } else {
                    cellWidth.min = 1;
                    cellWidth.actual = 1;
                }
            }
        } else if ( (widthForAllocation >= maxSum) && (maxSum > minSum) ) {
            for ( CellWidth cellWidth : mColumnWidthList ) {
                cellWidth.actual = cellWidth.max;
            }
            return;
        } else if ( widthForAllocation >= minSum ) {
            // Free columns start at their longest word. The leftover is then split in proportion
            // to max: a rest of 10 with maxes 6 and 4 adds 6 and 4.
            int widthRest = widthForAllocation;
            for ( CellWidth cellWidth : mColumnWidthList ) {
                if ( cellWidth.fixed > 0 ) {
                    continue;
                }
                cellWidth.actual = cellWidth.min;
                widthRest -= cellWidth.min;
            }
            for ( CellWidth cellWidth : mColumnWidthList ) {
                if ( cellWidth.fixed > 0 ) {
                    continue;
                }
                // Free columns that are all empty share the rest evenly.
                cellWidth.actual += maxSum > 0 ? (widthRest*cellWidth.max)/maxSum : widthRest/notFixedCount;
            }
        } else {
            // Reached only when minSum exceeds widthForAllocation, which is itself above
            // notFixedCount, so maxSum is positive here. Columns are cut below their longest word,
            // and wrap() breaks such words.
            for ( CellWidth cellWidth : mColumnWidthList ) {
                if ( cellWidth.fixed > 0 ) {
                    continue;
                }
                cellWidth.actual = (widthForAllocation*cellWidth.max)/maxSum;
            }
        }

        //compensation of difference
        int widthDiff = innerWidth;
        for ( CellWidth cellWidth : mColumnWidthList ) {
            widthDiff -= cellWidth.actual;
        }
        // Integer division leaves a remainder, so columns are stepped by one toward innerWidth,
        // and absValue holds the sign of the difference. A column only moves if its new width
        // stays above its min, and a fixed one only when all are fixed. At most 5 passes are made,
        // so some difference can remain.
        if ( widthDiff != 0 ) {
            // Yields +1 when the columns are too narrow and -1 when they are too wide.
            int absValue = Math.abs(widthDiff)/widthDiff;
            int cycle = 0;
            widthDiff = Math.abs(widthDiff);
            while ( (widthDiff > 0) && (cycle<5) ) {
                for ( CellWidth cellWidth : mColumnWidthList ) {
                    int fix = cellWidth.actual + absValue;
                    if ( fix > cellWidth.min && (cellWidth.fixed == 0 || notFixedCount == 0) ) {
                        cellWidth.actual = fix;
                        widthDiff -= 1;
                        if ( widthDiff <= 0 ) {
                            break;
                        }
                    }
                }
                cycle += 1;
            }
        }
    }

    /**
     * Per-column or per-cell measures: min is the longest word, max is the text on one line, fixed
     * is the requested width (0 means none), and actual is the assigned width.
     */
    private static final class CellWidth {
        public int min = 0;
        public int max = 0;
        public int fixed = 0;
        public int actual = 0;

        @Override
        public String toString() {
            return "CellWidth: min=" + min + " max=" + max + " fixed=" + fixed
                + " actual=" + actual;
        }
    }

    /**
     * Placeholder for a column covered by a colspan. It has no text, zero height and colspan 0, so
     * it never sets a fixed width. format() and calculateWidths() skip it.
     */
    private class FakeCell extends Cell {
        public FakeCell() {
            super(null, 0,0, false);
        }

        @Override
        public String getLine(int nLine) {
            return "";
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public void addText(String text) {
        }

        @Override
        public void countWidth() {
        }

        @Override
        public void wrap(int nColumn) {
        }
    }

    /**
     * Collects text through addText(). countWidth() must run before wrap(), which fills mWords.
     * wrap() must run before getHeight(), because mLinesList starts null.
     */
    private class Cell {
        private String mText = "";
        private List<String> mLinesList = null;
        private String[] mWords;
        private int mColspan = 1;
        private boolean mBoldFlag = false;
        private Alignment mAlignment;
        private CellWidth mWidth;

        public Cell(Alignment alignment, int colspan, int fixedWidth, boolean boldFlag) {
            mAlignment = alignment;
            mColspan = colspan;
            mBoldFlag = boldFlag;
            mWidth = new CellWidth();
            if ( mColspan == 1 ) {
                mWidth.fixed = fixedWidth;
            }
        }

        public CellWidth getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mLinesList.size();
        }

        public int getColspan() {
            return mColspan;
        }

        public Alignment getAlignment() {
            return mAlignment;
        }

        public boolean isBold() {
            return mBoldFlag;
        }

        public void addText(String text) {
            mText += text;
        }

        public void countWidth() {
            // Text "ab cde" gives min 3 and max (3+4)-1 = 6. Empty text splits into one empty
            // word, giving 0 and 0.
            mWords = mText.split("\\s+");
            int minWidth = 0;
            int maxWidth = 0;
            for ( String word : mWords ) {
                int wordLength = word.length();
                minWidth = Math.max(minWidth, wordLength);
                maxWidth += (wordLength+1);
            }
            mWidth.min = minWidth;
            mWidth.max = (maxWidth > 0) ? maxWidth-1 : 0;
        }

        public String getLine(int nLine) {
            if ( mLinesList == null ) {
                return "";
            }

            String line;
            // Indexes beyond this cell's lines return empty text, so a shorter cell pads out a
            // taller row.
            if ( (nLine < mLinesList.size()) && ((line = mLinesList.get(nLine)) != null) ) {
                return line;
            } else {
                return "";
            }
        }

        public void wrap(int nColumn) {
            mLinesList = new ArrayList<String>();

            int maxWidth = getColumnWidth(nColumn, mColspan);
            // A zero-width column leaves the cell with no lines and height 0.
            if ( maxWidth <= 0 ) {
                return;
            }

            StringBuilder bilder = new StringBuilder(maxWidth);
            for ( String word : mWords ) {
                int wordLength = word.length();
                int currLength = bilder.length();
                if ( currLength > 0 ) {
                    // The extra 1 reserves the joining space. If the word would overflow, the
                    // current line is flushed and the word starts a new one.
                    if ( wordLength > (maxWidth-currLength-1) ) {
                        mLinesList.add(bilder.toString());
                        bilder = new StringBuilder(maxWidth);
                    } else {
                        bilder.append(" ");
                    }
                }
                if ( wordLength > maxWidth ) {
                    int startIndex = 0;
                    // Over-long words are cut into full-width chunks, and the tail stays open for
                    // following words. With width 4, "abcdefghij" yields "abcd" and "efgh" and
                    // leaves "ij".
                    for ( startIndex=0 ; startIndex<(wordLength-maxWidth) ; startIndex+=maxWidth ) {
                        mLinesList.add(word.substring(startIndex, startIndex+maxWidth));
                    }
                    bilder.append(word.substring(startIndex));
                } else {
                    bilder.append(word);
                }
            }

            if ( bilder.length() > 0 ) {
                mLinesList.add(bilder.toString());
            }
        }
    }
}
