/*
 * Builds a tree of completion nodes from BPStack snapshots to tell when every position of every
 * level has been reported. Each node holds an array sized by the level's siz. considerStack walks
 * one stack from a start level downward, creating child nodes and marking the slot of the deepest
 * level as done. isComplete walks the tree and caches a true result, so a node never goes back to
 * incomplete.
 */
package com.sap.b1i.bizprocessor;

/**
 * Tracks whether all parts of a puzzle tree, as described by the positions
 * and sizes on a BPStack, have been seen.
 */
class BPCompleted {

    /**
     * Shared marker put in every finished leaf slot; it is complete from the start and has no
     * array.
     */
    private static BPCompleted alwaysComplete = new BPCompleted(true);
    private BPCompleted[] currArray = null;
    /**
     * Counts only leaf slots filled directly in this node; child nodes are checked by isComplete
     * instead.
     */
    private int completionCount = 0;
    private boolean complete = false;

    BPCompleted() {
    }

    private BPCompleted(boolean complete) {
        this.complete = complete;
    }

    boolean isComplete() {
        trace("-> isCmp");
        if (complete) {
            trace("isCmp=t");
            return true;
        }
        if (currArray == null) {
            trace("isCmp=f");
            return false;
        }
        for (int i = 0; i < currArray.length; i++) {
            if (currArray[i] == null) {
                trace("isCmp=f,eArray");
                return false;
            }
            if (!currArray[i].isComplete()) {
                trace("isCmp=f," + i);
                return false;
            }
        }
        complete = true;
        trace("isCmp=t..");
        return true;
    }

    void considerStack(BPStack puzzlePart) throws BizProcException {
        considerStack(puzzlePart, true);
    }

    /**
     * With lastUWPonly the walk starts at the last unwind point, so levels above it do not enter
     * this tree.
     */
    void considerStack(BPStack puzzlePart, boolean lastUWPonly) throws BizProcException {
        int startLevel = 0;
        if (lastUWPonly) {
            startLevel = puzzlePart.getLastUWPoint();
        }
        considerStack(puzzlePart, startLevel);
    }

    private void considerStack(BPStack puzzlePart,
            int level) throws BizProcException {
        trace("->cStck," + level);
        if (complete) {
            trace("cStck=__");
            return;
        }
        int toLevel = puzzlePart.getDepth();
        // An empty stack, or one with no levels below the start level, finishes the whole node at
        // once.
        if (toLevel == 0 || toLevel == level) {
            complete = true;
            trace("cStck=complete!");
            return;
        }
        // Error 108 for a start level outside the stack, 109 for a non-positive size, and 110 when
        // a stack reports a different size for a level already seen.
        if ((puzzlePart.getDepth() < level) || (level < 0)) {
            throw new BizProcException(108);
        }

        BPStack.MCStItem item = puzzlePart.getLevel(level);
        if (item.siz <= 0) {
            throw new BizProcException(109);
        }

        if (currArray == null) {
            trace("cStck=1st," + item.siz);
            currArray = new BPCompleted[item.siz];
        } else {
            trace("cStck=Nth," + item.siz);
        }
        if (currArray.length != item.siz) {
            throw new BizProcException(110);
        }

        // Deepest level: mark the slot once; a repeated position is ignored and not counted twice.
        // Example: stacks (0/2) and (1/2) fill both slots, completionCount reaches 2 and the node
        // is complete.
        if (puzzlePart.getDepth() == level + 1) {
            if (currArray[item.pos] == null) {
                currArray[item.pos] = alwaysComplete;
                completionCount++;
                trace("cStck=leaf," + item.pos + "," + completionCount);
            } else {
                trace("cStck=rdndnt!," + item.pos);
            }
        } else {
            if (currArray[item.pos] == null) {
                currArray[item.pos] = new BPCompleted();
                trace("cStck=node," + item.pos);
            }
            currArray[item.pos].considerStack(puzzlePart, level + 1);
        }
        // This shortcut fires only when every slot is a leaf; nodes with child subtrees become
        // complete through isComplete.
        if (completionCount == currArray.length) {
            complete = true;
            trace("cStck=complete!");
        }
    }

    private void trace(String s) {
        // tracing is disabled
    }
}
