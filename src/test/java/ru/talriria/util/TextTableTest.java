/*
 * Checks how TextTable lays out rows added with tr and cells added with td and cdata. The td
 * arguments are alignment, column span, a fixed width (0 takes the remaining space) and a flag
 * shown as bold in HTML mode. format pads every line to the table width, wraps words within a cell
 * and cuts words longer than the cell. In HTML mode it writes spaces as &nbsp;.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTableTest {

    @Test
    public void plainTableSpansAFixedColumnAndWrapsWords() {
        TextTable table = new TextTable(24, false, false);
        // The title spans both columns and is centred in 24: its 10 characters leave 14 spaces, 6
        // on the left and 8 on the right.
        table.tr().td(Alignment.CENTER, 2, 0, true).cdata("Receipt 42");
        // The price cell is fixed at 7, leaving 17 for the name. "Cappuccino with" fits in 17,
        // "cinnamon" wraps to a second line whose price cell stays blank, and "180.00" is
        // right-aligned in 7.
        table.tr().td(Alignment.LEFT, 1, 0, false).cdata("Cappuccino with cinnamon")
                .td(Alignment.RIGHT, 1, 7, false).cdata("180.00");
        table.tr().td(Alignment.LEFT, 1, 0, false).cdata("Tea").td(Alignment.RIGHT, 1, 7, false).cdata("90.00");
        assertEquals("      Receipt 42        \n"
                + "Cappuccino with   180.00\n"
                + "cinnamon                \n"
                + "Tea                90.00\n", table.format());

        TextTable emptyFree = new TextTable(24, false, false);
        emptyFree.tr().td(Alignment.LEFT, 1, 0, false).cdata("").td(Alignment.RIGHT, 1, 7, false).cdata("180.00");
        // An empty cell still takes its 17 columns, which with the 7-wide price gives 18 spaces
        // before "180.00".
        assertEquals(" ".repeat(18) + "180.00\n", emptyFree.format());
    }

    @Test
    public void wordsLongerThanTheColumnAreCut() {
        TextTable table = new TextTable(4, false, false);
        table.tr().td(Alignment.LEFT, 1, 0, false).cdata("abcdefghij kl");
        // "abcdefghij" is cut into 4-character pieces, and "kl" starts a new line because "ij kl"
        // needs 5 columns.
        assertEquals("abcd\nefgh\nij  \nkl  \n", table.format());
    }

    @Test
    public void htmlModeWithBorderUnderlinesRowsAndKeepsSpaces() {
        TextTable table = new TextTable(12, true, true);
        table.tr().td(Alignment.LEFT, 1, 0, true).cdata("Sum").td(Alignment.RIGHT, 1, 0, false).cdata("270");
        // The border adds an underlined blank first line and underlines each row, and "|" between
        // the cells takes one column: "Sum" padded to 6, then "|", then "270" right-aligned in 5,
        // making 12.
        assertEquals("<tt><u>" + "&nbsp;".repeat(12) + "</u><br>\n"
                + "<u><b>Sum&nbsp;&nbsp;&nbsp;</b>|&nbsp;&nbsp;270</u><br>\n</tt>", table.format());
    }
}
