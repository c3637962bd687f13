// Stand-in for the constraint solver's LinearSystem (outside library code, not served here). The
// rows only pass it along, so it holds nothing.
package solver;

public class LinearSystem {
}
