package app.support;

public abstract class BaseCallback extends CallbackTypes.Group.Entry.Callback {}
