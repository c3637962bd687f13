/*
 * Adds four solver variables to a GoalRowSystem and checks the one findEntering picks. Their value
 * vectors are compared from the highest index down, the lowest negative entry wins, a flagged
 * variable is passed over, and null comes back when no candidate leads negative.
 */
package solver;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GoalRowSystemTest {

    /**
     * Each variable has one set entry at index, plus a rank; the rest of its vector stays zero.
     */
    private static SolverVariable variable(int rank, int index, float value) {
        SolverVariable v = new SolverVariable(0);
        v.rank = rank;
        v.values[index] = value;
        return v;
    }

    @Test
    public void entersTheUnflaggedVariableWithTheLowestNegativeLeadingVector() {
        GoalRowSystem goal = new GoalRowSystem(new Cache());
        SolverVariable mild = variable(0, 7, -2f);
        mild.values[0] = 5f; // [8] = 0, [7] = -2: leads negative
        SolverVariable lowest = variable(1, 7, -3f);
        SolverVariable positive = variable(2, 8, 1f);
        SolverVariable flagged = variable(3, 8, -5f);
        goal.addVariable(positive);
        goal.addVariable(mild);
        goal.addVariable(flagged);
        goal.addVariable(lowest);
        boolean[] flags = new boolean[4];
        flags[3] = true;

        // With flagged excluded, lowest and mild both hold 0 at [8]; at [7], -3 is below -2, so
        // lowest enters ahead of mild.
        assertSame(lowest, goal.findEntering(new LinearSystem(), flags));
        flags[3] = false;
        // Unflagged, flagged's -5 at [8] is reached before any entry at [7], so it wins.
        assertSame(flagged, goal.findEntering(new LinearSystem(), flags));
        goal.removeVariable(flagged);
        goal.removeVariable(lowest);
        goal.removeVariable(mild);
        assertNull(goal.findEntering(new LinearSystem(), flags)); // only a positive-leading one left
    }
}
