/*
 * Dagger-style factory for SchedulerConfig. Each get pulls a Clock from its provider at that
 * moment and passes it to SchedulingConfigModule_ConfigFactory.config, so the config is requested
 * anew on every call.
 */
package app.transport;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

public final class ConfigProviderFactory implements Factory<SchedulerConfig> {
  private final Provider<Clock> clockProvider;

  public ConfigProviderFactory(Provider<Clock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  @Override
  public SchedulerConfig get() {
    return provideConfig(clockProvider.get());
  }

  public static ConfigProviderFactory create(Provider<Clock> clockProvider) {
    return new ConfigProviderFactory(clockProvider);
  }

  /**
   * Static so that callers already holding a Clock can skip the provider; a null config makes
   * checkNotNull throw instead of returning.
   */
  public static SchedulerConfig provideConfig(Clock clock) {
    // Result passes through Preconditions.checkNotNull with a message forbidding a null return.
    return Preconditions.checkNotNull(SchedulingConfigModule_ConfigFactory.config(clock), "Cannot return null from a non-@Nullable @Provides method");
  }
}
