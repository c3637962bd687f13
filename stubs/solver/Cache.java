// Stand-in for the constraint solver's Cache of pooled rows and variables (outside library code,
// not served here). Rows only take it in their constructor, so it holds nothing.
package solver;

public class Cache {
}
