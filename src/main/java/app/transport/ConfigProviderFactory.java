package app.transport;

import lc.b_2;

import pn.a_2;

public final class ConfigProviderFactory implements b_2<qc.f_2> {
  private final a_2<tc.a_2> configProvider;

  public ConfigProviderFactory(a_2<tc.a_2> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public qc.f_2 get() {
    // Fetches the config anew on each get.
    return provideConfig(configProvider.get());
  }

  public static ConfigProviderFactory create(a_2<tc.a_2> configProvider) {
    return new ConfigProviderFactory(configProvider);
  }

  public static qc.f_2 provideConfig(tc.a_2 config) {
    // Result passes through lc.d_2.c with a message forbidding a null return.
    return lc.d_2.c(f_2.a(config), "Cannot return null from a non-@Nullable @Provides method");
  }
}
