/*
 * Holds a list of Intervals with an enabled flag and a count.
 */
package timeslots;

import app.util.ValueMappers;

import java.util.ArrayList;
import java.util.List;

public final class Schedule {
  public final List<Interval> intervals;
  public final boolean enabled;
  public final int count;

  @Override
  public boolean equals(Object rhs) {
    if (!(rhs instanceof Schedule)) {
      return false;
    } else {
      Schedule in = (Schedule) rhs;
      // count is not compared, so schedules differing only in count are equal; hashCode likewise
      // leaves it out.
      return intervals.equals(in.intervals) &&
              (enabled == in.enabled);
    }
  }

  @Override
  public int hashCode() {
    return intervals.hashCode() ^ Boolean.valueOf(enabled).hashCode();
  }

  @Override
  public String toString() {
    // Only the intervals are printed; enabled and count are not.
    return ValueMappers
            .newStringBuilder("{ ").append(intervals)
            .append(" }").toString();
  }

  public Schedule(List<Interval> intervals, int count, boolean enabled) {
    // Copies the list, so later changes to the caller's list do not reach this schedule.
    this.intervals = new ArrayList<Interval>(intervals);
    this.count = count;
    this.enabled = enabled;
  }
}
