/*
 * Plain data holder for one solver variable: its value, rank, slot and nine-entry coefficient
 * vector, plus a growable list of rows registered through addRow. update and updateFromRowSystem
 * pass a change to every listed row and then empty the list. reset returns the object to a
 * starting state so it can be reused.
 */
package solver;

import java.util.Arrays;

/**
 * Representative of a variable that is part of a system of lnear equations.
 * The class is a kind of data opbject
 */
public class SolverVariable {

    public static int nextId = 1;
    public float value; // variable value
    public boolean isConstant; // the variable is a constant
    public int kind;
    public int rank;
    public int lastIndex;
    public int slot;

    public float[] values; // coefficients used while the variable is in a goal row
    public float[] scratch;

    public LinearRow[] rows;
    public int rowCount;
    public int refCount;
    public boolean inGoal;

    public SolverVariable(int kind) {
        lastIndex = -1;
        slot = 0;
        isConstant = false;
        scratch = new float[9];
        values = new float[9];
        rows = new LinearRow[16];
        rowCount = 0;
        refCount = 0;
        this.rank = -1;
        this.kind = kind;
    }

    /**
     * Ignores a row already present by identity; otherwise appends it, doubling the array from its
     * initial 16 slots when full.
     */
    public final void addRow(LinearRow row) {
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == row)
                return;
        }
        if (rowCount >= rows.length) {
            rows = Arrays.copyOf(rows, rows.length * 2);
        }
        rows[rowCount] = row;
        rowCount++;
    }

    /**
     * Removes the first match and shifts later rows down, keeping their order; a row that is
     * absent changes nothing.
     */
    public final void removeRow(LinearRow row) {
        final int count = rowCount;
        for (int i = 0; i < count; i++) {
            if (rows[i] == row) {
                for (int j = i; j < count - 1; j++) {
                    rows[j] = rows[j + 1];
                }
                rowCount--;
                return;
            }
        }
    }

    /**
     * Unlike the constructor, this sets kind to 5, and it also nulls the row references so those
     * rows can be garbage collected.
     */
    public void reset() {
        kind = 5;
        slot = 0;
        rank = -1;
        lastIndex = -1;
        value = 0f;
        isConstant = false;
        for (int i = 0; i < rowCount; i++)
            rows[i] = null;
        rowCount = 0;
        refCount = 0;
        inGoal = false;
        Arrays.fill(this.values, 0.0f);
    }

    public void update(LinearSystem system, float value) {
        this.value = value;
        isConstant = true;
        lastIndex = -1;
        // count is read once, so rows appended by the callbacks, if any, are not visited, and the
        // reset below drops them.
        for (int i = 0, count = rowCount; i < count; i++) {
            rows[i].updateFromVariable(system, this, false);
        }
        rowCount = 0;
    }

    public final void updateFromRowSystem(LinearSystem system, LinearRow row) {
        for (int i = 0, count = rowCount; i < count; i++) {
            rows[i].updateFromRow(system, row, false);
        }
        rowCount = 0;
    }

    @Override
    public String toString() {
        return rank + "";
    }
}
