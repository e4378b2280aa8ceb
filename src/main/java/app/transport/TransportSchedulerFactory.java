/*
 * Dagger-style factory for TransportScheduler. It stores five providers, and get pulls the current
 * value from each and passes them to newInstance, so every get builds a new TransportScheduler.
 * create is equivalent to the constructor, and newInstance wires dependencies directly without
 * providers.
 */
package app.transport;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

public final class TransportSchedulerFactory implements Factory<TransportScheduler> {
  private final Provider<Executor> executorProvider;
  private final Provider<BackendRegistry> backendsProvider;
  private final Provider<WorkScheduler> workSchedulerProvider;
  private final Provider<EventStore> eventStoreProvider;
  private final Provider<SynchronizationGuard> guardProvider;

  /**
   * Providers are stored here but not called, so no dependency is resolved until get.
   */
  public TransportSchedulerFactory(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<WorkScheduler> workSchedulerProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<SynchronizationGuard> guardProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.workSchedulerProvider = workSchedulerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.guardProvider = guardProvider;
  }

  @Override
  public TransportScheduler get() {
    // The order must match the TransportScheduler constructor (executor, backends, work scheduler,
    // event store, guard); because every type differs, a swap is a compile error.
    return newInstance(executorProvider.get(), backendsProvider.get(), workSchedulerProvider.get(), eventStoreProvider.get(), guardProvider.get());
  }

  public static TransportSchedulerFactory create(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<WorkScheduler> workSchedulerProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<SynchronizationGuard> guardProvider) {
    return new TransportSchedulerFactory(executorProvider, backendsProvider, workSchedulerProvider, eventStoreProvider, guardProvider);
  }

  /**
   * Static entry point for callers that already hold the dependencies, with no providers involved.
   */
  public static TransportScheduler newInstance(Executor executor, BackendRegistry backends, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard guard) {
    return new TransportScheduler(executor, backends, workScheduler, eventStore, guard);
  }
}
