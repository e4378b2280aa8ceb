package app.transport;

import android.content.Context;

import lc.b_2;

import pn.a_2;

import qc.x_2;

/**
 * Supplies x_2 by passing four provided dependencies to h_2.a on each get.
 */
public final class UploaderFactory implements b_2<x_2> {
  private final a_2<Context> contextProvider;
  private final a_2<rc.d_2> schedulerProvider;
  private final a_2<qc.f_2> storeProvider;
  private final a_2<tc.a_2> settingsProvider;

  public UploaderFactory(
      a_2<Context> contextProvider,
      a_2<rc.d_2> schedulerProvider,
      a_2<qc.f_2> storeProvider,
      a_2<tc.a_2> settingsProvider) {
    this.contextProvider = contextProvider;
    this.schedulerProvider = schedulerProvider;
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public x_2 get() {
    // Every provider is queried per call, so nothing is cached here.
    return provideUploader(contextProvider.get(), schedulerProvider.get(), storeProvider.get(), settingsProvider.get());
  }

  public static UploaderFactory create(
      a_2<Context> contextProvider,
      a_2<rc.d_2> schedulerProvider,
      a_2<qc.f_2> storeProvider,
      a_2<tc.a_2> settingsProvider) {
    return new UploaderFactory(contextProvider, schedulerProvider, storeProvider, settingsProvider);
  }

  public static x_2 provideUploader(Context context, rc.d_2 scheduler, qc.f_2 store, tc.a_2 settings) {
    // Wrapped in lc.d_2.c with a message forbidding a null result.
    return lc.d_2.c(h_2.a(context, scheduler, store, settings), "Cannot return null from a non-@Nullable @Provides method");
  }
}
