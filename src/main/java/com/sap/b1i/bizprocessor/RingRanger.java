/*
 * Does wrap-around arithmetic on keys whose last four characters form a base-36 counter on a ring
 * of 1679616 positions, 0000 to ZZZZ, with any earlier characters kept as a prefix.
 * calculateNextRange advances the counter by one and returns a RangeInfo holding the new counter
 * plus lowerDel/upperDel bounds that depend on a retention depth, and calculateHistoryKey steps a
 * key back by a depth. The static glbDepth, written through setGlbDepth, is a lower bound on the
 * depth of every calculateNextRange call that is not delete-only.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.CmdPrompt;

import java.util.Locale;

class RingRanger {

    /** global depth */

    private static volatile int         glbDepth;

    static class RangeInfo {

        final String    lowerDel;
        final int       lowerDelI;
        final String    upperDel;
        final int       upperDelI;
        final boolean   singleStmnt;
        final int       currDepth;

        final String    oldKey;
        final int       oldKeyI;
        final String    newKey;
        final int       newKeyI;
        final String    prefix;

        private RangeInfo(int lowerDel,
                          int upperDel,
                          boolean singleStmnt,
                          int currDepth,
                          String oldKey,
                          int oldKeyI,
                          int newKey,
                          String prefix) {

            this.lowerDel = lPadd(Integer.toString(lowerDel, 36));
            lowerDelI = lowerDel;
            this.upperDel = lPadd(Integer.toString(upperDel, 36));
            upperDelI = upperDel;

            this.singleStmnt = singleStmnt;
            this.currDepth = currDepth;

            this.oldKey = oldKey;
            this.oldKeyI = oldKeyI;

            this.newKey = lPadd(Integer.toString(newKey, 36));
            newKeyI = newKey;

            this.prefix = prefix;

        }   // RangeInfo()

        public String toString() {

            StringBuffer    ret = new StringBuffer();

            ret.append("lowerDel: (" + lowerDelI);
            ret.append(") ");
            ret.append(lowerDel);
            ret.append(crlf);

            ret.append("upperDel: (" + upperDelI);
            ret.append(") ");
            ret.append(upperDel);
            ret.append(crlf);

            ret.append("singleStmnt: " + singleStmnt);
            ret.append(crlf);
            ret.append("currDepth: " + currDepth);
            ret.append(crlf);
            ret.append("maxDepth: " + maxDepth);
            ret.append(crlf);

            ret.append("oldKey: (" + oldKeyI);
            ret.append(") ");
            ret.append(oldKey);
            ret.append(crlf);

            ret.append("newKey: (" + newKeyI);
            ret.append(") ");
            ret.append(newKey);
            ret.append(crlf);

            ret.append("prefix: ");
            ret.append(prefix);
            ret.append(crlf);

            return ret.toString();

        }   // toString()

    }   // RangeInfo - class

    //************************************************************************/
    // Members
    //************************************************************************/

    private static int maxDepth = Integer.parseInt("ZZZZ",36);
    private static String crlf = System.getProperty("line.separator");

    static {

        glbDepth = 0;

    }   // static block

    //************************************************************************/
    // Constructors
    //************************************************************************/

    private RingRanger () {

    }   // RingRanger ()

    //************************************************************************/
    // Implementation
    //************************************************************************/

    private static String lPadd(String in) {

        // Normalises to exactly four characters: longer input keeps its first four characters,
        // shorter input is left-padded with '0', e.g. "a" becomes "000A".
        if (in.length() != 4) {

            if (in.length() > 4) {
                in = in.substring(0, 4);
            } else {
                if (in.length() == 3) {
                    in = "0" + in;
                } else if (in.length() == 2) {
                    in = "00" + in;
                } else if (in.length() == 1) {
                    in = "000" + in;
                } else if (in.length() == 0) {
                    in = "0000";
                }   //
            }   // if

        }   // if

        // Integer.toString with radix 36 emits lowercase letters, so upper-casing with a fixed
        // locale makes results match keys like "ZZZZ" whatever the default locale is.
        return in.toUpperCase(Locale.ENGLISH);

    }   // lPadd()

    /**
     * Steps a key back by depth positions on the ring and keeps its prefix; depth is clamped to
     * 0..maxDepth, where maxDepth is ZZZZ, i.e. 1679615.
     */
    static String calculateHistoryKey(String currKey, int depth) {

        if (depth < 0) {
            depth = 0;
        }   // if

        if (depth > maxDepth) {
            depth = maxDepth;
        }   // if

        // Depth 0 returns the key untouched, without padding or upper-casing.
        if (depth == 0) {
            return currKey;
        }   // if

        String      prefix;
        String      counter;
        int         kLen = currKey.length();

        // Keys of four characters or fewer have no prefix; the parse below throws
        // NumberFormatException if the counter holds a character that is not a base-36 digit.
        if (kLen <= 4) {

            prefix = "";
            counter = lPadd(currKey);

        } else {

            prefix = currKey.substring(0, kLen - 4);
            counter = lPadd(currKey.substring(kLen - 4));

        }   // if

        int counterI = Integer.parseInt(counter,36);

        if (counterI < 0) {
            counterI = 0;
        }   // if

        if (counterI > maxDepth) {
            counterI = maxDepth;
        }   // if

        int newCntI = 0;

        // Wraps past zero: key "AB0002" with depth 5 gives 1679616 - 3 = 1679613, so the result is
        // "ABZZZX".
        if (counterI - depth < 0) {

            newCntI = maxDepth + 1 - (depth - counterI);

        } else {

            newCntI = counterI - depth;

        }   // if
        return prefix + lPadd(Integer.toString(newCntI, 36));

    }   // calculateHistoryKey()

    /**
     * Splits the key like calculateHistoryKey and advances its counter by one; in every
     * single-statement case the bounds are chosen so that lowerDel..upperDel covers the whole ring
     * except the indDepth counters just below newKey.
     */
    static RangeInfo calculateNextRange(String oldKey, int indDepth, boolean deleteOnly) {

        int         kLen = oldKey.length();
        String      prefix;
        String      counter;

        if (kLen <= 4) {
            prefix = "";
            counter = lPadd(oldKey);
        } else {
            prefix = oldKey.substring(0, kLen - 4);
            counter = lPadd(oldKey.substring(kLen - 4));
        }   // if

        int         counterI = Integer.parseInt(counter,36);

         // preparations ----------------------------------------------------------------------------------------

        if (deleteOnly) {
            // Delete-only ignores indDepth and glbDepth: bounds 0..maxDepth, newKey 0000, and the
            // counter as parsed, before any clamping.
            return new RangeInfo(0,maxDepth,true,0,counter,counterI,0,prefix);
        }   // if

        // glbDepth acts as a floor, so a caller's depth below the global setting is raised to it.
        if (indDepth < glbDepth) {
            indDepth = glbDepth;
        }   // if

        if (indDepth > maxDepth) {
            indDepth = maxDepth;
        }   // if

        if (counterI < 0) {
            counterI = 0;
        }   // if

        if (counterI > maxDepth) {
            counterI = maxDepth;
        }   // if

        boolean singleStmnt = false;
        int     newKey = 0;
        int     lowerDel = 0;
        int     upperDel = 0;

        // With depth 0 the bounds span the whole ring and the counter wraps from ZZZZ to 0000.
        if (indDepth == 0) {

            if (counterI == maxDepth) {
                newKey = 0;
            } else {
                newKey = counterI + 1;
            }   // if

            singleStmnt = true;
            lowerDel = 0;
            upperDel = maxDepth;

        } else {

            // E.g. depth 3 at ZZZZ: newKey 0, bounds 0..1679612, leaving out ZZZX..ZZZZ, the three
            // counters before 0000.
            if (counterI == maxDepth) {  // wrap around to the start of the ring

                newKey = 0;
                singleStmnt = true;
                lowerDel = 0;
                upperDel = maxDepth - indDepth;

            } else {  // counterI < maxDepth

                // E.g. counter 2, depth 3: newKey 3, bounds 3..maxDepth, leaving out 0..2.
                if (counterI + 1 - indDepth == 0) {

                    newKey = counterI + 1;
                    singleStmnt = true;
                    lowerDel = newKey;
                    upperDel = maxDepth;

                } else {

                    // The left-out window wraps: counter 1, depth 5 gives newKey 2 and bounds
                    // 2..1679612, leaving out ZZZX, ZZZY, ZZZZ, 0000 and 0001.
                    if (counterI + 1 - indDepth < 0) {

                        newKey = counterI + 1;
                        singleStmnt = true;
                        lowerDel = newKey;
                        upperDel = maxDepth - (indDepth - newKey);

                    } else {   // counterI + 1 - indDepth > 0

                        // Here the indDepth counters below newKey lie strictly between the bounds
                        // instead, which singleStmnt false marks: counter 10, depth 3 gives newKey
                        // 11, lowerDel 7 and upperDel 11, with 8..10 in between.
                        newKey = counterI + 1;
                        singleStmnt = false;
                        lowerDel = counterI - indDepth;
                        upperDel = newKey;

                    }   // if

                }   // if

            }   // if

        }   // if

        return new RangeInfo(lowerDel,upperDel,singleStmnt,indDepth,counter,counterI,newKey,prefix);

    }   // calculateNextRange()

    /**
     * Clamps to 0..maxDepth; writers lock the class while the volatile field lets
     * calculateNextRange read it without locking.
     */
    static synchronized void setGlbDepth(int newDepth) {

        if (newDepth < 0) {
            newDepth = 0;
        }   // if

        if (newDepth <= maxDepth) {
            glbDepth = newDepth;
        } else {
            glbDepth = maxDepth;
        }   // if

    }   // setGlbDepth()

    /* ********************** APPENDIX: TESTER PROGRAM ************************* */

    public static void main_(String[] args) {

        if (args.length < 1) {
            System.out.println("Usage: RingRanger <depth>");
            return;
        }   // if

        int depth = Integer.parseInt(args[0]);

        System.out.println("depth = " + depth);

        setGlbDepth(depth);

        CmdPrompt   prm = new CmdPrompt("RingRanger", "exit");

        System.out.println("Enter key / 'exit' to exit / 'his' <depth> to calc. hist.-key / hit empty to incr. key!");

        String key = "0000";

        while (prm.prompt()) {

            String cmd = prm.getNextArg();

            // A blank entry reuses the last computed key, so hitting enter repeatedly walks the
            // ring one step per line.
            if (cmd == null) {
                cmd = key;
            }   // if

            // "his" works on the current key, not on an argument, with an optional depth that
            // defaults to 0.
            if (cmd.equals("his")) {

                int     hisDepth = 0;
                String  tmp = prm.getNextArg();

                if (tmp != null) {
                    hisDepth = Integer.parseInt(tmp);
                }   // if

                String hisKey = calculateHistoryKey(key,hisDepth);

                System.out.println("curr.key: " + key + ", hist.key: " + hisKey + ", depth=" + hisDepth);

            } else {

                RangeInfo   info = calculateNextRange(cmd,depth,false);

                System.out.println(info.toString());

                // Only the four-character counter carries over, so a prefix typed with a key is
                // dropped from the next step.
                key = info.newKey;

                System.out.println("Enter key / 'exit' to exit / 'his' <depth> to calc. hist.-key / hit empty to incr. key!");

            }   //

        }   // while

    }   // main_()

}   // RingRanger - class
