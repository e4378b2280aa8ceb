package app.transport;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

public final class ConfigProviderFactory implements Factory<SchedulerConfig> {
  private final Provider<Clock> configProvider;

  public ConfigProviderFactory(Provider<Clock> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public SchedulerConfig get() {
    // Fetches the config anew on each get.
    return provideConfig(configProvider.get());
  }

  public static ConfigProviderFactory create(Provider<Clock> configProvider) {
    return new ConfigProviderFactory(configProvider);
  }

  public static SchedulerConfig provideConfig(Clock config) {
    // Result passes through Preconditions.checkNotNull with a message forbidding a null return.
    return Preconditions.checkNotNull(SchedulingConfigModule_ConfigFactory.config(config), "Cannot return null from a non-@Nullable @Provides method");
  }
}
