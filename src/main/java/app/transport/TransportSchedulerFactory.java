package app.transport;

import java.util.concurrent.Executor;

import lc.b_2;

import pn.a_2;

import qc.x_2;

/**
 * Provider-backed factory; every get builds a new TransportScheduler from freshly fetched
 * dependencies.
 */
public final class TransportSchedulerFactory implements b_2<TransportScheduler> {
  private final a_2<Executor> executorProvider;
  private final a_2<jc.e_2> backendsProvider;
  private final a_2<x_2> storeProvider;
  private final a_2<rc.d_2> schedulerProvider;
  private final a_2<sc.a_2> queueProvider;

  public TransportSchedulerFactory(
      a_2<Executor> executorProvider,
      a_2<jc.e_2> backendsProvider,
      a_2<x_2> storeProvider,
      a_2<rc.d_2> schedulerProvider,
      a_2<sc.a_2> queueProvider) {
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
      a_2<Executor> executorProvider,
      a_2<jc.e_2> backendsProvider,
      a_2<x_2> storeProvider,
      a_2<rc.d_2> schedulerProvider,
      a_2<sc.a_2> queueProvider) {
    return new TransportSchedulerFactory(executorProvider, backendsProvider, storeProvider, schedulerProvider, queueProvider);
  }

  /**
   * Static path for callers that already hold the dependencies, bypassing the providers.
   */
  public static TransportScheduler newInstance(Executor executor, jc.e_2 backends, x_2 eventStore, rc.d_2 scheduler, sc.a_2 eventQueue) {
    return new TransportScheduler(executor, backends, eventStore, scheduler, eventQueue);
  }
}
