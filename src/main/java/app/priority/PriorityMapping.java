/*
 * Keeps a two-way lookup between Priority constants and small integer codes, built once in the
 * static block. The HashMap is filled by hand and the SparseArray is derived from it, so both
 * tables always hold the same pairs. fromValue and toValue read these tables and throw when there
 * is no entry.
 */
package app.priority;

import com.google.android.datatransport.Priority;

import android.util.SparseArray;

import app.format.MessageFormat;

import java.util.HashMap;

/* Maps Priority values to their integer values and back. */
public abstract class PriorityMapping {

  public static final HashMap valueByPriority = new HashMap<>();
  public static final SparseArray priorityByValue = new SparseArray<>();

  static {
    valueByPriority.put(Priority.DEFAULT, 0);
    valueByPriority.put(Priority.VERY_LOW, 1);
    valueByPriority.put(Priority.HIGHEST, 2);

    // Builds the reverse table from the forward one. HashMap gives its keys in no fixed order, and
    // SparseArray.append still places a key correctly when it is not the largest so far.
    for (Object priority : valueByPriority.keySet()) {
      priorityByValue.append((Integer)valueByPriority.get(priority), (Priority)priority);
    }
  }

  public static Priority fromValue(int i) throws IllegalArgumentException {
    Priority priority = (Priority)priorityByValue.get(i);
    // A null result means no entry, e.g. fromValue(3) throws because only 0, 1 and 2 are mapped.
    if (priority == null)
      throw new IllegalArgumentException(MessageFormat.concat("Unknown Priority for value ", i));
    else
      return priority;
  }

  public static int toValue(Priority priority) throws IllegalStateException {
    Integer i = (Integer)valueByPriority.get(priority);
    // Reached only for null or for a Priority constant that the static block never put in.
    if (i == null)
      throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    else
      return i;
  }

}
