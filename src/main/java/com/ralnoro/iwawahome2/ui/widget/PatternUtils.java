/*
 * Turns a drawn pattern into the text that is stored as a pattern password, and back. Each cell
 * becomes one digit, '1' + row * 3 + column, so the top row reads 1 2 3, the middle 4 5 6 and the
 * bottom 7 8 9; an L drawn down the left column and along the bottom is "1478 9" without the space.
 */
package com.ralnoro.iwawahome2.ui.widget;

import java.util.ArrayList;
import java.util.List;

public class PatternUtils {

    private PatternUtils() {
    }

    /**
     * A null pattern gives an empty string.
     */
    public static String patternToString(List<PatternPasswordView.PatternCell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(pattern.size());
        for (PatternPasswordView.PatternCell cell : pattern) {
            builder.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
        }
        return builder.toString();
    }

    /**
     * The reverse of patternToString. Characters outside '1'..'9' are skipped, so null or an
     * empty string gives an empty pattern.
     */
    public static List<PatternPasswordView.PatternCell> stringToPattern(String string) {
        List<PatternPasswordView.PatternCell> result = new ArrayList<PatternPasswordView.PatternCell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            int index = string.charAt(i) - '1';
            if (index >= 0 && index < 9) {
                result.add(PatternPasswordView.PatternCell.of(index / 3, index % 3));
            }
        }
        return result;
    }
}
