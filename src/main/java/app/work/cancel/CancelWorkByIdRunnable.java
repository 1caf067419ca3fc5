/*
 * Cancels the work item named by workUuid and everything depending on it, then reschedules with
 * the manager's configuration, database and schedulers. The cancel runs inside a transaction that
 * is marked successful only if cancelWorkAndDependents returns normally and ended either way.
 */
package app.work.cancel;

import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

import java.util.UUID;

public final class CancelWorkByIdRunnable extends CancelWorkRunnable {
  public final WorkManagerImpl workManager;
  public final UUID workUuid;

  public CancelWorkByIdRunnable(WorkManagerImpl workManagerImpl, UUID uuid) {
    workManager = workManagerImpl;
    workUuid = uuid;
  }

  @Override
  public final void cancelWork() {
    WorkManagerImpl workManagerImpl = workManager;
    WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
    workDatabase.beginTransaction();
    try {
      cancelWorkAndDependents(workManagerImpl, workUuid.toString());
      workDatabase.setTransactionSuccessful();
    } finally {
      workDatabase.endTransaction();
    }
    Schedulers.schedule(
        workManagerImpl.getConfiguration(), workManagerImpl.getWorkDatabase(),
        workManagerImpl.getSchedulers());
  }
}
