package app.support;

public interface Marker {}
