package app.support;

import android.content.Context;

public final class ServiceFactory2 implements Supplier {
    public final Provider contextProvider;
    public final Provider dispatcherProvider;
    public final Provider configProvider;
    public final Provider repositoryProvider;

    public ServiceFactory2(Provider contextProvider, Provider configProvider, Provider repositoryProvider, Provider dispatcherProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.repositoryProvider = repositoryProvider;
        this.dispatcherProvider = dispatcherProvider;
    }

    public static ServiceFactory2 create(Provider contextProvider, Provider configProvider, Provider repositoryProvider, Provider dispatcherProvider) {
        return new ServiceFactory2(contextProvider, configProvider, repositoryProvider, dispatcherProvider);
    }

    public static Service2 provideService(Context context, Settings2 settings, Repository repository, Dispatcher dispatcher) {
        return (Service2) Preconditions.checkNotNull(ServiceModule.buildService(context, settings, repository, dispatcher), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Service2 get() {
        return provideService((Context) this.contextProvider.get(), (Settings2) this.configProvider.get(), (Repository) this.repositoryProvider.get(), (Dispatcher) this.dispatcherProvider.get());
    }
}
