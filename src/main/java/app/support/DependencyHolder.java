/*
 * Holds four collaborators, a ServiceOwner, TokenProvider, FileProvider and ConfigLoader, as final
 * fields set once by the constructor; it adds no behaviour.
 */
package app.support;

public final class DependencyHolder implements ServiceFactory {
    public final TokenProvider dataSource;
    public final FileProvider keyProvider;
    public final ConfigLoader configLoader;
    public final ServiceOwner factory;

    public DependencyHolder(ServiceOwner factory, TokenProvider dataSource, FileProvider keyProvider, ConfigLoader configLoader) {
        this.dataSource = dataSource;
        this.keyProvider = keyProvider;
        this.configLoader = configLoader;
        this.factory = factory;
    }
}
