/*
 * Keeps a goal row as an array of variables, each carrying its own nine coefficients in values,
 * plus the constant inherited from LinearRow. findEntering scans that array for a variable whose
 * vector, read from index 8 down, is led by a negative entry and is lowest. updateFromRow folds
 * another row into the goal, adding variables and removing those whose vectors become all zero.
 * One shared RowCursor is repointed by most methods, so after any call its row is simply whichever
 * variable was last touched.
 */
package solver;

import java.util.Arrays;
import java.util.Comparator;

public class GoalRowSystem extends LinearRow {
    public SolverVariable[] variables; // variables currently in this goal row
    public SolverVariable[] sortBuffer;
    public int size;
    public RowCursor cursor;

    /**
     * Find and return the next entering variable.
     * Among the variables of this row that are not flagged in searchFlags,
     * it picks one whose highest non-zero value is negative and whose values
     * are the lowest, compared from the highest index down.
     */
    @Override
    public SolverVariable findEntering(LinearSystem system, boolean[] searchFlags) {
        // bestIndex stays -1 until a first negative-led candidate is found, and later candidates
        // are only compared against it. A later winner is itself negative-led, because it is lower
        // at the first differing index scanning down, which lies at or above the best's leading
        // negative. Ties keep the earlier entry. Example: if best has values[8]=0 and
        // values[7]=-1, a candidate with values[8]=0 and values[7]=-2 replaces it.
        int bestIndex = -1;
        final RowCursor rc = cursor;
        final SolverVariable[] vta = variables;
        loop: for (int idx = 0, iLast = size - 1; idx <= iLast; idx++) {
            SolverVariable var = vta[idx];
            // Flags are looked up by rank, so every rank here must be a valid index into
            // searchFlags.
            if (searchFlags[var.rank])
                continue;
            rc.row = var;
            if (bestIndex == -1) {
                boolean negative = false;
                for (int i = 8; i >= 0; i--) {
                    float valueIndex = rc.row.values[i];
                    if (valueIndex > 0f)
                        continue loop; // the highest non-zero element is positive.
                    if (valueIndex < 0f) {
                        negative = true;
                        break;
                    }
                }
                if (!negative)
                    continue loop; // all elements are zero.
            } else {
                SolverVariable bestVar = vta[bestIndex];
                boolean smaller = false;
                for (int i = 8; i >= 0; i--) {
                    float bestValue = bestVar.values[i];
                    float valueIndex = rc.row.values[i];
                    if (valueIndex == bestValue)
                        continue;
                    if (valueIndex < bestValue) {
                        smaller = true;
                        break;
                    }
                    continue loop;
                }
                if (!smaller)
                    continue loop; // same values as the current best.
            }
            bestIndex = idx;
        }
        if (bestIndex == -1)
            return null;
        return vta[bestIndex];
    }

    @Override
    public void setConstant(SolverVariable variable) {
        // Resets the vector to a unit entry before the variable joins the goal; with slot 2 the
        // values become 0,0,1,0,0,0,0,0,0.
        cursor.row = variable;
        Arrays.fill(variable.values, 0.0f);
        variable.values[variable.slot] = 1;
        addVariable(variable);
    }

    @Override
    public void updateFromRow(LinearSystem system, LinearRow prow, boolean removeFromRow) {
        SolverVariable prowVar = prow.variable;
        // A row with no variable of its own has nothing to substitute, so the goal is left
        // unchanged.
        if (prowVar == null) {
            return;
        }
        LinearRow.RowVariables rv = prow.rowVariables;
        int count = rv.size();
        for (int i = 0; i < count; ++i) {
            SolverVariable v = rv.getVariable(i);
            float amount = rv.getCoefficient(i);
            ((RowCursor) this.cursor).row = v;
            // A variable already in the goal accumulates prowVar.values scaled by amount, and any
            // sum under 0.0001 in magnitude is stored as 0. If all nine entries end up 0, the
            // variable leaves the goal. Example: a value of 1 plus 2 times -0.5 gives 0.
            if (v.inGoal) {
                boolean out = true;
                for (int index = 0; index < 9; index++) {
                    float tempV = ((RowCursor) this.cursor).row.values[index];
                    tempV += prowVar.values[index] * amount;
                    // values within epsilon of zero are stored as zero.
                    if (Math.abs(tempV) < 0.0001f) {
                        ((RowCursor) this.cursor).row.values[index] = 0;
                    } else {
                        ((RowCursor) this.cursor).row.values[index] = tempV;
                        out = false;
                    }
                }
                if (out) {
                    removeVariable(((RowCursor) this.cursor).row);
                }
            } else {
                // A variable not yet in the goal has its vector overwritten rather than added to:
                // it becomes prowVar.values times amount, with tiny products snapped to 0, and
                // then it joins the goal.
                for (int index = 0; index < 9; index++) {
                    if (prowVar.values[index] != 0) {
                        float tempV = prowVar.values[index] * amount;
                        if (Math.abs(tempV) < 0.0001f) {
                            tempV = 0;
                        }
                        ((RowCursor) this.cursor).row.values[index] = tempV;
                    } else {
                        ((RowCursor) this.cursor).row.values[index] = 0;
                    }
                }
                addVariable(v);
            }
            constant += prow.constant * amount;
        }
        // prowVar itself is taken out last, after its row's variables have been folded in;
        // removeVariable does nothing if it was not present.
        removeVariable(prowVar);
    }

    @Override
    public String toString() {
        String result = " goal -> (" + constant + ") : ";
        for (int j = 0; j < size; j++) {
            SolverVariable variable = variables[j];
            cursor.row = variable;
            result += cursor + " ";
        }
        return result;
    }

    public GoalRowSystem(Cache cache) {
        super(cache);
        this.variables = new SolverVariable[128];
        this.sortBuffer = new SolverVariable[128];
        this.size = 0;
        this.cursor = new RowCursor();
    }

    @Override
    public void clear() {
        this.size = 0;
        this.constant = 0f;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Appends the variable at the end, doubling capacity when full, for example from 128 to 256
     * slots on the 129th add. It then marks inGoal and registers this row with the variable, which
     * addRow ignores if the row is already registered.
     */
    public final void addVariable(SolverVariable variable) {
        final int newSize = size + 1;
        if (newSize > variables.length) {
            variables = Arrays.copyOf(variables, variables.length * 2);
            sortBuffer = Arrays.copyOf(variables, variables.length * 2);
        }
        variables[size] = variable;
        size = newSize;
        if (size > 1 && variables[size - 1].rank > variable.rank) {
            for (int i = 0; i < size; i++) {
                sortBuffer[i] = variables[i];
            }
            // Sorts the live entries by ascending rank through sortBuffer and copies them back;
            // Arrays.sort on objects is stable, so equal ranks keep their order.
            Arrays.sort(sortBuffer, 0, size, new Comparator() {
                @Override
                public int compare(Object left, Object right) {
                    SolverVariable leftVar = (SolverVariable) left;
                    SolverVariable rightVar = (SolverVariable) right;
                    return leftVar.rank - rightVar.rank;
                }
            });
            for (int i = 0; i < size; i++) {
                variables[i] = sortBuffer[i];
            }
        }
        variable.inGoal = true;
        variable.addRow(this);
    }

    /**
     * Finds the variable by identity, shifts later entries down one slot to keep their order, and
     * clears inGoal; a variable that is not present leaves everything unchanged.
     */
    public final void removeVariable(SolverVariable variable) {
        for (int i = 0; i < size; i++) {
            if (variables[i] == variable) {
                for (int j = i; j < size - 1; j++) {
                    variables[j] = variables[j + 1];
                }
                size--;
                variable.inGoal = false;
                return;
            }
        }
    }

    /**
     * An inner cursor bound to its goal row that points at one variable at a time; compareTo takes
     * a SolverVariable, not another cursor, and orders by rank.
     */
    public class RowCursor implements Comparable{
        public SolverVariable row;

        @Override
        public int compareTo(Object o) {
            SolverVariable var = (SolverVariable) o;
            return (row.rank - var.rank);
        }

        @Override
        public String toString() {
            String result;
            if (row != null) {
                result = "[ ";
                for (int i = 0; i < 9; i++) {
                    result += row.values[i] + " ";
                }
            } else {
                result = "[ ";
            }
            result += "] " + this.row;
            return result;
        }
    }
}
