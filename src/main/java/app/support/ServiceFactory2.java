package app.support;

import android.content.Context;

public final class ServiceFactory2 implements Supplier {
    public final Provider contextProvider;
    public final Provider dispatcherProvider;
    public final Provider configProvider;
    public final Provider repositoryProvider;

    public ServiceFactory2(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        this.contextProvider = provider;
        this.configProvider = provider2;
        this.repositoryProvider = provider3;
        this.dispatcherProvider = provider4;
    }

    public static ServiceFactory2 create(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        return new ServiceFactory2(provider, provider2, provider3, provider4);
    }

    public static Service2 provideService(Context context, Settings2 settings, Repository repository, Dispatcher dispatcher) {
        return (Service2) Preconditions.checkNotNull(ServiceModule.buildService(context, settings, repository, dispatcher), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Service2 get() {
        return provideService((Context) this.contextProvider.get(), (Settings2) this.configProvider.get(), (Repository) this.repositoryProvider.get(), (Dispatcher) this.dispatcherProvider.get());
    }
}
