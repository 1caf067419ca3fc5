/*
 * Base for the cancel runnables. run() calls cancelWork and completes resultFuture with
 * Operation.SUCCESS on success, or with an Operation.State.FAILURE wrapping whatever was thrown, so no exception leaves run().
 * cancelWorkAndDependents visits the given id and its dependents breadth first, then tells the
 * processor and each scheduler about the given id only.
 */
package app.work.cancel;

import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.impl.OperationImpl;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.DependencyDao;
import androidx.work.impl.model.WorkSpecDao;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class CancelWorkRunnable implements Runnable {
  public final OperationImpl resultFuture = new OperationImpl();

  public static void cancelWorkAndDependents(
      WorkManagerImpl workManagerImpl, String workSpecId) {
    WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
    WorkSpecDao workSpecDao = workDatabase.workSpecDao();
    DependencyDao dependencyDao = workDatabase.dependencyDao();
    LinkedList<String> linkedList = new LinkedList<>();
    linkedList.add(workSpecId);
    // The walk follows getDependentWorkIds breadth first: for root A with dependents B and C, A, B and
    // C each get the state check in that order.
    while (!linkedList.isEmpty()) {
      String id = linkedList.remove();
      WorkInfo.State state = workSpecDao.getState(id);
      // SUCCEEDED and FAILED are left as they are; every other state becomes CANCELLED
      if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.FAILED) {
        workSpecDao.setState(WorkInfo.State.CANCELLED, id);
      }

      linkedList.addAll(dependencyDao.getDependentWorkIds(id));
    }

    // Under the processor's lock the id joins its cancelled ids and its worker, foreground or
    // else enqueued, is interrupted; Processor keeps those fields private, so it does this itself.
    Processor processor = workManagerImpl.getProcessor();
    processor.stopAndCancelWork(workSpecId);

    Iterator schedulers = workManagerImpl.getSchedulers().iterator();
    while (schedulers.hasNext()) {
      Scheduler scheduler = (Scheduler) schedulers.next();
      scheduler.cancel(workSpecId);
    }

  }

  public abstract void cancelWork();

  @Override
  public final void run() {
    OperationImpl resultFuture = this.resultFuture;
    try {
      cancelWork();
      resultFuture.setState(Operation.SUCCESS);
    } catch (Throwable th) {
      resultFuture.setState(new Operation.State.FAILURE(th));
    }
  }
}
