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
  private final Provider<Context> contextProvider;
  private final Provider<EventStore> schedulerProvider;
  private final Provider<SchedulerConfig> storeProvider;
  private final Provider<Clock> settingsProvider;

  public UploaderFactory(
      Provider<Context> contextProvider,
      Provider<EventStore> schedulerProvider,
      Provider<SchedulerConfig> storeProvider,
      Provider<Clock> settingsProvider) {
    this.contextProvider = contextProvider;
    this.schedulerProvider = schedulerProvider;
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public WorkScheduler get() {
    // Every provider is queried per call, so nothing is cached here.
    return provideUploader(contextProvider.get(), schedulerProvider.get(), storeProvider.get(), settingsProvider.get());
  }

  public static UploaderFactory create(
      Provider<Context> contextProvider,
      Provider<EventStore> schedulerProvider,
      Provider<SchedulerConfig> storeProvider,
      Provider<Clock> settingsProvider) {
    return new UploaderFactory(contextProvider, schedulerProvider, storeProvider, settingsProvider);
  }

  public static WorkScheduler provideUploader(Context context, EventStore scheduler, SchedulerConfig store, Clock settings) {
    // Wrapped in Preconditions.checkNotNull with a message forbidding a null result.
    return Preconditions.checkNotNull(SchedulingModule_WorkSchedulerFactory.workScheduler(context, scheduler, store, settings), "Cannot return null from a non-@Nullable @Provides method");
  }
}
