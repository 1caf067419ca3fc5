/*
 * Cancels every unfinished work id that workSpecDao returns for tag, each with its dependents, in
 * one transaction, marked successful only after all ids are cancelled without throwing; the
 * reschedule afterwards runs only when pruneAfterCancel is set.
 */
package app.work.cancel;

import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

import java.util.Iterator;
import java.util.List;

public final class CancelWorkByTagRunnable extends CancelWorkRunnable {
  public final WorkManagerImpl workManager;
  public final String tag;
  public final boolean pruneAfterCancel;

  /**
   * Sets tag to null and pruneAfterCancel to false, so this object queries the null tag and skips
   * the reschedule.
   */
  public CancelWorkByTagRunnable(WorkManagerImpl workManagerImpl) {
    workManager = workManagerImpl;
    tag = null;
    pruneAfterCancel = false;
  }

  @Override
  public final void cancelWork() {
    WorkManagerImpl workManagerImpl = workManager;
    WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
    workDatabase.beginTransaction();
    try {
      WorkSpecDao workSpecDao = workDatabase.workSpecDao();
      String tag = this.tag;
      // An empty list cancels nothing before the transaction ends.
      List<String> workSpecIds = workSpecDao.getUnfinishedWorkWithTag(tag);
      Iterator<String> iterator = workSpecIds.iterator();
      while (iterator.hasNext()) {
        String workSpecId = iterator.next();
        cancelWorkAndDependents(workManagerImpl, workSpecId);
      }

      workDatabase.setTransactionSuccessful();
    } finally {
      workDatabase.endTransaction();
    }
    if (pruneAfterCancel) {
      Schedulers.schedule(
          workManagerImpl.getConfiguration(), workManagerImpl.getWorkDatabase(),
        workManagerImpl.getSchedulers());
    }
  }
}
