/*
 * Cancels the work item named by workUuid and everything depending on it, then calls j0.d_2.a with
 * the manager's b, c and e. The cancel runs between workDatabase.c() and f(). h() is reached only
 * if cancelWorkAndDependents returns normally, while f() runs either way.
 */
package app.work.cancel;

import androidx.work.impl.WorkDatabase;

import java.util.UUID;

public final class CancelWorkByIdRunnable extends CancelWorkRunnable {
  public final j0.k_2 workManager;
  public final UUID workUuid;

  public CancelWorkByIdRunnable(j0.k_2 workManagerImpl, UUID uuid) {
    workManager = workManagerImpl;
    workUuid = uuid;
  }

  @Override
  public final void cancelWork() {
    j0.k_2 workManagerImpl = workManager;
    WorkDatabase workDatabase = workManagerImpl.c;
    workDatabase.c();
    try {
      String id = workUuid.toString();
      cancelWorkAndDependents(workManagerImpl, id);
      workDatabase.h();
    } finally {
      workDatabase.f();
    }
    j0.d_2.a(
        workManagerImpl.b, workManagerImpl.c, workManagerImpl.e);
  }
}
