/*
 * A BaseTask whose execute step calls handle(1) on the AdController given at construction; the
 * callback goes to the base class.
 */
package app.support;

public final class DelayedCallTask extends BaseTask {
    public final AdController controller;

    public DelayedCallTask(final AdController controller, final AdCallback adCallback) {
        super(adCallback);
        this.controller = controller;
    }

    @Override
    public final void execute() {
        this.controller.handle(1);
    }
}
