/*
 * Value holding a start and end Boundary plus a Step, with equality, hashing and printing that all
 * accept null parts.
 */
package timeslots;

import app.util.ValueMappers;
import bounds.Boundary;
import bounds.Step;

public final class Interval {
  public final Boundary start;
  public final Boundary end;
  public final Step step;

  /**
   * True when both are null, otherwise the result of lhs.equals(rhs).
   */
  public static boolean equalsNullSafe(Object lhs, Object rhs) {
    return (lhs == null)? (rhs == null) : lhs.equals(rhs);
  }
  public static int hashCodeNullSafe(Object o) {
    // Null hashes to 0, matching equalsNullSafe treating two nulls as equal.
    return (o == null)? 0 : o.hashCode();
  }

  @Override
  public boolean equals(Object rhs) {
    if (!(rhs instanceof Interval)) {
      return false;
    } else {
      Interval in = (Interval) rhs;
      return equalsNullSafe(start, in.start) &&
             equalsNullSafe(end, in.end) &&
             equalsNullSafe(step, in.step);
    }
  }

  @Override
  public int hashCode() {
    // XOR of the three component hashes agrees with equals, since equal intervals have equal
    // component hashes.
    return hashCodeNullSafe(start) ^
           hashCodeNullSafe(end) ^
           hashCodeNullSafe(step);
  }

  @Override
  public String toString() {
    // Renders as "[ start , end : stepValue ]", printing "null" when the step is missing.
    return ValueMappers
            .newStringBuilder("[ ").append(start)
            .append(" , ").append(end)
            .append(" : ").append((step == null)? "null" : step.value)
            .append(" ]").toString();
  }

  public Interval(Boundary start, Boundary end, Step step, boolean _not_used) {
    this.start = start;
    this.end = end;
    this.step = step;
  }
}
