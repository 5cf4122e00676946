/*
 * Casts the SetSource to SetSupplier, takes its set and wraps it in a SetResult; a delegate of
 * another type throws ClassCastException.
 */
package app.support;

import java.util.Set;

public final class SetProviderImpl implements SetProvider {
    public final SetSource delegate;

    public SetProviderImpl(SetSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public final SetResult provideSet() {

        Set set = ((SetSupplier) delegate).provideSet();
        return new SetResult(set);
    }
}
