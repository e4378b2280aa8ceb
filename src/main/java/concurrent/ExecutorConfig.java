package concurrent;

/**
 * The settings handed to ExecutorFactory.newExecutor along with the thread factory; the default
 * factory reads none of them.
 */
public interface ExecutorConfig {
}
