package app.transport;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

/**
 * Provider-backed factory; every get builds a new TransportScheduler from freshly fetched
 * dependencies.
 */
public final class TransportSchedulerFactory implements Factory<TransportScheduler> {
  private final Provider<Executor> executorProvider;
  private final Provider<BackendRegistry> backendsProvider;
  private final Provider<WorkScheduler> storeProvider;
  private final Provider<EventStore> schedulerProvider;
  private final Provider<SynchronizationGuard> queueProvider;

  public TransportSchedulerFactory(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<WorkScheduler> storeProvider,
      Provider<EventStore> schedulerProvider,
      Provider<SynchronizationGuard> queueProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.storeProvider = storeProvider;
    this.schedulerProvider = schedulerProvider;
    this.queueProvider = queueProvider;
  }

  @Override
  public TransportScheduler get() {
    // Providers are queried on each call, not cached by this factory.
    return newInstance(executorProvider.get(), backendsProvider.get(), storeProvider.get(), schedulerProvider.get(), queueProvider.get());
  }

  public static TransportSchedulerFactory create(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<WorkScheduler> storeProvider,
      Provider<EventStore> schedulerProvider,
      Provider<SynchronizationGuard> queueProvider) {
    return new TransportSchedulerFactory(executorProvider, backendsProvider, storeProvider, schedulerProvider, queueProvider);
  }

  /**
   * Static path for callers that already hold the dependencies, bypassing the providers.
   */
  public static TransportScheduler newInstance(Executor executor, BackendRegistry backends, WorkScheduler eventStore, EventStore scheduler, SynchronizationGuard eventQueue) {
    return new TransportScheduler(executor, backends, eventStore, scheduler, eventQueue);
  }
}
