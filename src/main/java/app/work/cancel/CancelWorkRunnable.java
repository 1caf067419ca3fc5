/*
 * Base for the cancel runnables. run() calls cancelWork and completes resultFuture with i0.s_2.f
 * on success, or with an i0.p_2 wrapping whatever was thrown, so no exception leaves run().
 * cancelWorkAndDependents visits the given id and its dependents breadth first, then tells the
 * processor and each scheduler about the given id only.
 */
package app.work.cancel;

import androidx.work.impl.WorkDatabase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class CancelWorkRunnable implements Runnable {
  public final P2.a_2 resultFuture = new P2.a_2(10);

  public static void cancelWorkAndDependents(
      j0.k_2 workManagerImpl, String workSpecId) {
    WorkDatabase workDatabase = workManagerImpl.c;
    r0.k_2 workSpecDao = workDatabase.n();
    r0.c_2 dependencyDao = workDatabase.i();
    LinkedList<String> linkedList = new LinkedList<>();
    linkedList.add(workSpecId);
    // The walk follows dependencyDao.a breadth first: for root A with dependents B and C, A, B and
    // C each get the state check in that order.
    while (!linkedList.isEmpty()) {
      String id = linkedList.remove();
      int state = workSpecDao.e(id);
      // States 3 and 4 are left as they are; every other state becomes 6
      if (state != 3 && state != 4) {
        workSpecDao.m(6, id);
      }

      linkedList.addAll(dependencyDao.a(id));
    }

    // Under processor.u1 the id is added to s1 and removed from Y, or from Z when Y has no entry
    // for it. h() runs only when the removal from Y found an entry.
    j0.b_2 processor = workManagerImpl.f;
    synchronized(processor.u1) {
      i0.n_2.c().a(j0.b_2.v1, "Processor cancelling " + workSpecId);
      processor.s1.add(workSpecId);
      j0.l_2 wrapper = (j0.l_2) processor.Y.remove(workSpecId);
      boolean removedFromFirstMap = wrapper != null;
      if(wrapper == null) {
        wrapper = (j0.l_2) processor.Z.remove(workSpecId);
      }

      j0.b_2.c(workSpecId, wrapper);
      if(removedFromFirstMap) {
        processor.h();
      }
    }

    Iterator schedulers = ((List) workManagerImpl.e).iterator();
    while (schedulers.hasNext()) {
      j0.c_2 scheduler = (j0.c_2) schedulers.next();
      scheduler.b(workSpecId);
    }

  }

  public abstract void cancelWork();

  @Override
  public final void run() {
    P2.a_2 resultFuture = this.resultFuture;
    try {
      cancelWork();
      resultFuture.B(i0.s_2.f);
    } catch (Throwable th) {
      resultFuture.B(new i0.p_2(th));
    }
  }
}
