/*
 * Provider-backed factory producing the WorkScheduler type that TransportScheduler takes. Each get
 * resolves the context, event store, scheduler config and clock from their providers at that
 * moment, so the config provider is asked again on every get.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

/**
 * Supplies WorkScheduler by passing four provided dependencies to SchedulingModule.workScheduler on each get.
 */
public final class UploaderFactory implements Factory<WorkScheduler> {
  /**
   * One provider per dependency, each read once per get.
   */
  private final Provider<Context> contextProvider;
  private final Provider<EventStore> eventStoreProvider;
  private final Provider<SchedulerConfig> configProvider;
  private final Provider<Clock> clockProvider;

  /**
   * Only stores the providers, so resolution waits until get.
   */
  public UploaderFactory(
      Provider<Context> contextProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<SchedulerConfig> configProvider,
      Provider<Clock> clockProvider) {
    this.contextProvider = contextProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.configProvider = configProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public WorkScheduler get() {
    // The order context, event store, config, clock must match provideUploader; all four types
    // differ.
    return provideUploader(contextProvider.get(), eventStoreProvider.get(), configProvider.get(), clockProvider.get());
  }

  public static UploaderFactory create(
      Provider<Context> contextProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<SchedulerConfig> configProvider,
      Provider<Clock> clockProvider) {
    return new UploaderFactory(contextProvider, eventStoreProvider, configProvider, clockProvider);
  }

  /**
   * Static path for callers holding concrete dependencies; a null from workScheduler makes
   * checkNotNull throw rather than return.
   */
  public static WorkScheduler provideUploader(Context context, EventStore eventStore, SchedulerConfig config, Clock clock) {
    // Wrapped in Preconditions.checkNotNull with a message forbidding a null result.
    return Preconditions.checkNotNull(SchedulingModule_WorkSchedulerFactory.workScheduler(context, eventStore, config, clock), "Cannot return null from a non-@Nullable @Provides method");
  }
}
