/*
 * Keeps a stack of (position, size) levels together with three strings kept in step with it:
 * workRep (padded positions), printRep (positions each ended by '.' or ':') and maxElem (sizes
 * each ended by '). Unwind points record depths; setUnwind, pop, doUnwind and removeUnwind switch
 * the '.' and ':' markers so printRep shows them. Each MCStItem stores the digit count of its
 * position, which lets cutStringsTo remove exactly the characters a level added. Example:
 * push(1,3), push(0,2), setUnwind gives "1.0:_(3'2')".
 */
package com.sap.b1i.bizprocessor;

import java.text.DecimalFormat;
import java.util.Stack;

/**
 * Stack of (position, size) items with printable representations.
 * In the print representation each level ends with '.', or with ':' when
 * it is an unwind point.
 */
class BPStack implements Cloneable {

    /**
     * Vector.removeRange is protected, so this subclass makes it public for doUnwind.
     */
    class MyStack extends Stack {

        @Override
        public void removeRange(int from, int to) {
            super.removeRange(from, to);
        }
    }

    class MCStItem {

        int pos;
        int siz;
        /**
         * Digit count of the padded position, used to trim the strings when the level is removed.
         */
        int chr;

        MCStItem(int pos, int siz, int chr) {
            this.pos = pos;
            this.siz = siz;
            this.chr = chr;
        }
    }
    private int depth = 0;
    private MyStack mcTracker = new MyStack();
    private Stack uwPoints = null;
    private DecimalFormat formatter = new DecimalFormat();
    private StringBuffer printRep = new StringBuffer(50);
    private StringBuffer workRep = new StringBuffer(50);
    private StringBuffer maxElem = new StringBuffer(50);

    /**
     * Copies every mutable member so the clone can push and pop on its own; Stack.clone is
     * shallow, so both copies share the MCStItem objects.
     */
    @Override
    protected Object clone() {
        BPStack copy = null;
        try {
            copy = (BPStack) super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen, Cloneable is implemented
        }
        if (uwPoints != null) {
            copy.uwPoints = (Stack) uwPoints.clone();
        }
        copy.mcTracker = (MyStack) mcTracker.clone();
        copy.formatter = (DecimalFormat) formatter.clone();
        copy.printRep = new StringBuffer(printRep.toString());
        copy.workRep = new StringBuffer(workRep.toString());
        copy.maxElem = new StringBuffer(maxElem.toString());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        BPStack other = null;
        if (o == null) {
            return false;
        }
        try {
            other = (BPStack) o;
        } catch (ClassCastException e) {
            return false;
        }
        if (depth != other.depth) {
            return false;
        }
        // MCStItem does not override equals, so levels compare by identity: a stack equals a clone
        // whose levels are still shared, but not a stack built separately with the same numbers.
        if (!(mcTracker.equals(other.mcTracker))) {
            return false;
        }
        if (uwPoints == null) {
            if (uwPoints != other.uwPoints) {
                return false;
            }
        } else if (!(uwPoints.equals(other.uwPoints))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException(
                "Not implemented for usage in hash-based collections");
    }

    /**
     * Marks the current top level with ':'; at depth 0 nothing is marked, but the point is still
     * recorded.
     */
    void setUnwind() {
        if (uwPoints == null) {
            uwPoints = new Stack();
        }
        if (depth != 0) {
            printRep.setCharAt(printRep.length() - 1, ':');
        }
        uwPoints.push(depth);
    }

    int getLastUWPoint() {
        if (uwPoints == null) {
            return 0;
        }
        if (uwPoints.empty()) {
            return 0;
        }
        return (Integer) uwPoints.peek();
    }

    /**
     * Cuts back to the most recent unwind depth, or to 0 if there is none, and keeps that unwind
     * point so the same point can be unwound to again.
     */
    void doUnwind() {
        int backToPos = 0;
        if ((uwPoints != null)
                && !(uwPoints.empty())) {
            backToPos = (Integer) uwPoints.peek();
        }
        if (backToPos == depth) {
            return;
        }
        cutStringsTo(backToPos, true);
        mcTracker.removeRange(backToPos, depth);
        depth = backToPos;
    }

    /**
     * Drops the newest unwind point and turns its ':' back to '.', unless an older point with the
     * same depth still needs the mark.
     */
    void removeUnwind() {
        if (uwPoints == null) {
            return;
        }
        if (!uwPoints.empty()) {
            Integer oldUW = (Integer) uwPoints.pop();
            if (!(uwPoints.empty())) {
                Integer last = (Integer) uwPoints.peek();
                if (oldUW.equals(last)) {
                    return;
                }
            }
            // count the chars printed after the unwind position
            int charsP = 0;
            // Example: printRep "1.0:3." at depth 3 with oldUW 2 gives charsP 2 and substPos 3,
            // the ':' after "0".
            for (int i = depth - 1; i >= oldUW; i--) {
                MCStItem curr = (MCStItem) mcTracker.get(i);
                if (curr == null) {
                    return;
                }
                charsP += curr.chr;
                charsP++;
            }
            int substPos = printRep.length() - 1 - charsP;
            // A point at depth 0 gives -1 here, since no character was marked for it.
            if (substPos >= 0) {
                printRep.setCharAt(substPos, '.');
            }
        }
    }

    /**
     * Example: push(3,12) pads to width 2 and appends "03" to workRep, "03." to printRep and "12'"
     * to maxElem.
     */
    void push(int pos, int siz) {
        int chr = adjustFormatter(siz);
        String newToken = formatter.format(pos);
        String maxToken = formatter.format(siz);
        workRep.append(newToken);
        printRep.append(newToken).append(".");
        maxElem.append(maxToken).append("'");
        mcTracker.push(new MCStItem(pos, siz, chr));
        depth++;
    }

    void pop() {
        if (depth == 0) {
            return;
        }
        cutStringsTo(depth - 1, false);
        mcTracker.pop();
        depth--;

        if (uwPoints != null) {
            while (!(uwPoints.empty())) {
                Integer uwPos = (Integer) uwPoints.peek();
                if (depth < uwPos) {
                    uwPoints.pop();
                } else {
                    // The pop cut set '.', so the ':' of an unwind point at the new depth is put
                    // back.
                    if ((depth == uwPos) && (printRep.length() > 0)) {
                        printRep.setCharAt(printRep.length() - 1, ':');
                    }
                    break;
                }
            }
        }
        return;
    }

    /**
     * Removes chr characters per level from workRep, chr+1 per level from printRep, and the digits
     * of siz plus one per level from maxElem.
     * newDepth must not exceed depth.
     */
    private void cutStringsTo(int newDepth, boolean lastShallBeUWPoint) {
        int charsW = 0;
        int charsP = 0;
        int charsM = 0;
        char lastChar = '.';
        if (lastShallBeUWPoint) {
            lastChar = ':';
        }
        // Counts exactly what push appended per level: chr to workRep, chr plus the separator to
        // printRep, and the digits of siz plus the apostrophe to maxElem.
        for (int i = depth - 1; i >= newDepth; i--) {
            MCStItem curr = (MCStItem) mcTracker.get(i);
            if (curr == null) {
                return;
            }
            charsW += curr.chr;
            charsP += curr.chr;
            charsP++;
            charsM += String.valueOf(curr.siz).length() + 1;
        }
        int s = workRep.length() - charsW;
        workRep.delete(s, workRep.length());
        s = printRep.length() - charsP;
        printRep.delete(s, printRep.length());
        maxElem.delete(maxElem.length() - charsM, maxElem.length());
        if (printRep.length() > 0) {
            printRep.setCharAt(printRep.length() - 1, lastChar);
        }
    }

    /**
     * null for an empty stack or any level outside 0..depth-1.
     */
    MCStItem getLevel(int level) {
        if ((depth == 0) || (level < 0)) {
            return null;
        }
        if (level >= depth) {
            return null;
        }
        return (MCStItem) mcTracker.get(level);
    }

    int getDepth() {
        return depth;
    }

    /**
     * Also forgets all unwind points.
     */
    void reset() {
        depth = 0;
        mcTracker.clear();
        uwPoints = null;
        workRep.delete(0, workRep.length());
        printRep.delete(0, printRep.length());
        maxElem.delete(0, maxElem.length());
    }

    String getWorkRep() {
        if (depth == 0) {
            return "";
        }
        return workRep.toString();
    }

    /**
     * Empty stacks print as "-", and their sizes as "0".
     */
    String getPrintRep() {
        if (depth == 0) {
            return "-";
        }
        return printRep.toString();
    }

    String getMaxElem() {
        if (depth == 0) {
            return "0";
        }
        return maxElem.toString();
    }

    String getAll() {
        return getPrintRep() + "_(" + getMaxElem() + ")";
    }

    @Override
    public String toString() {
        return getAll();
    }

    /**
     * Width is the digit count of siz-1, the largest valid position: siz 10 gives "0" to "9"
     * unpadded, and siz 11 gives the pattern "00".
     */
    private int adjustFormatter(int maxVal) {
        maxVal--;
        String testForLen = String.valueOf(maxVal);
        int le = testForLen.length();
        StringBuffer newPattern = new StringBuffer(le);
        for (int i = 0; i < le; i++) {
            newPattern.append('0');
        }
        formatter.applyPattern(newPattern.toString());
        return le;
    }
}
