/*
 * Cancels every work id that workSpecDao.f returns for tag, each with its dependents, between
 * workDatabase.c() and f(). h() runs only after all ids are cancelled without throwing, and
 * j0.d_2.a runs afterwards only when pruneAfterCancel is set.
 */
package app.work.cancel;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public final class CancelWorkByTagRunnable extends CancelWorkRunnable {
  public final j0.k_2 workManager;
  public final String tag;
  public final boolean pruneAfterCancel;

  /**
   * Sets tag to null and pruneAfterCancel to false, so this object queries f(null) and skips the
   * j0.d_2.a call.
   */
  public CancelWorkByTagRunnable(j0.k_2 workManagerImpl) {
    workManager = workManagerImpl;
    tag = null;
    pruneAfterCancel = false;
  }

  @Override
  public final void cancelWork() {
    j0.k_2 workManagerImpl = workManager;
    WorkDatabase workDatabase = workManagerImpl.c;
    workDatabase.c();
    try {
      r0.k_2 workSpecDao = workDatabase.n();
      String tag = this.tag;
      // The result has to be an ArrayList or the cast throws, and an empty list cancels nothing
      // before h() and f().
      ArrayList<String> workSpecIds = (ArrayList<String>) workSpecDao.f(tag);
      Iterator<String> iterator = workSpecIds.iterator();
      while (iterator.hasNext()) {
        String workSpecId = iterator.next();
        cancelWorkAndDependents(workManagerImpl, workSpecId);
      }

      workDatabase.h();
    } finally {
      workDatabase.f();
    }
    if (pruneAfterCancel) {
      j0.d_2.a(
          workManagerImpl.b, workManagerImpl.c, workManagerImpl.e);
    }
  }
}
