// Small working replacement for the constraint solver's row (ArrayRow; outside library code, not
// served here): variable = constant + sum of coefficient * variable, with only the members that
// solver.GoalRowSystem and solver.SolverVariable use.
package solver;

import java.util.ArrayList;
import java.util.List;

public abstract class LinearRow {
    /** The basic variable of this row, or null. */
    public SolverVariable variable;
    public float constant;
    public final RowVariables rowVariables = new RowVariables();

    public LinearRow(Cache cache) {
    }

    /** The variable to bring into the basis, or null when there is none. */
    public abstract SolverVariable findEntering(LinearSystem system, boolean[] searchFlags);

    /** Makes variable a term of this row. */
    public abstract void setConstant(SolverVariable variable);

    /** Replaces prow's basic variable here by the rest of prow. */
    public abstract void updateFromRow(LinearSystem system, LinearRow prow, boolean removeFromRow);

    /** Replaces variable, now fixed, by its value. */
    public void updateFromVariable(LinearSystem system, SolverVariable variable, boolean removeFromDefinition) {
        float amount = rowVariables.remove(variable);
        if (!Float.isNaN(amount)) {
            constant += variable.value * amount;
        }
    }

    public abstract void clear();

    public abstract boolean isEmpty();

    /** The variables of a row with their coefficients. */
    public static final class RowVariables {
        final List<SolverVariable> list = new ArrayList<>();
        final List<Float> coefficients = new ArrayList<>();

        public int size() {
            return list.size();
        }

        public SolverVariable getVariable(int i) {
            return list.get(i);
        }

        public float getCoefficient(int i) {
            return coefficients.get(i);
        }

        /** Adds amount to the variable's coefficient. */
        public void add(SolverVariable v, float amount) {
            int i = list.indexOf(v);
            if (i < 0) {
                list.add(v);
                coefficients.add(amount);
            } else {
                // A coefficient that sums to zero stays listed here, unlike the solver's row
                // variables, which drop a near-zero one.
                coefficients.set(i, coefficients.get(i) + amount);
            }
        }

        /** Removes the variable and returns its coefficient, or NaN when absent. */
        float remove(SolverVariable v) {
            int i = list.indexOf(v);
            if (i < 0) {
                return Float.NaN;
            }
            list.remove(i);
            return coefficients.remove(i);
        }
    }
}
