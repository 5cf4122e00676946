/*
 * Bundles a ServiceProvider and a TaskExecutor as two final fields set once at construction.
 */
package app.support;

public final class ServicePair {
	public final ServiceProvider primary;
	public final TaskExecutor secondary;

	public ServicePair(ServiceProvider provider, TaskExecutor executor, ConfigHolder holder) {
		this.primary = provider;
		this.secondary = executor;
	}
}
