package app.support;

public final class ProfileIdSource implements ProfileSource {
    public final NameSource profileSource;

    public ProfileIdSource(NameSource profile) {
        this.profileSource = profile;
    }

    @Override
    public final Task getProfileId() {
        if (this.profileSource == null) {
            return Tasks.forResult(new Identity(null));
        }
        String identifier = this.profileSource.getIdentifier();
        if (Strings.isEmpty(identifier)) {
            return Tasks.forResult(new Identity(null));
        }
        return Tasks.forResult(new Identity(identifier));
    }

    @Override
    public final int getOrder() {
        return 15;
    }
}
