/*
 * Holds two install identifiers as an immutable value. The first is returned by text() and must
 * not be null; the constructor throws NullPointerException otherwise. The second, returned by
 * detail(), may be null.
 */
package app.support;

public final class InstallIds extends ValueProvider.Value {
	public final String crashlyticsInstallId;
	public final String firebaseInstallationId;
	public InstallIds(String crashlyticsInstallId, String firebaseInstallationId) {
		if (crashlyticsInstallId == null) {
			throw new NullPointerException("Null crashlyticsInstallId");
		}
		this.crashlyticsInstallId = crashlyticsInstallId;
		this.firebaseInstallationId = firebaseInstallationId;
	}
	@Override
	public String text() {
		return crashlyticsInstallId;
	}

	@Override
	public String detail() {
		return firebaseInstallationId;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Any ValueProvider.Value whose text() and detail() match counts as equal, not only
		// another InstallIds; a null detail matches only a null detail.
		if (o instanceof ValueProvider.Value) {
			ValueProvider.Value that = (ValueProvider.Value) o;
			return (this.crashlyticsInstallId.equals(that.text()))
					&& ((this.firebaseInstallationId == null) ? (that.detail() == null) : this.firebaseInstallationId.equals(that.detail()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Multiplies by 1000003 and XORs each field in turn; a null second id contributes 0.
		int h$ = 1;
		h$ *= 1000003;
		h$ ^= crashlyticsInstallId.hashCode();
		h$ *= 1000003;
		h$ ^= (firebaseInstallationId == null) ? 0 : firebaseInstallationId.hashCode();
		return h$;
	}

	@Override
	public String toString() {
		return "InstallIds{"
				+ "crashlyticsInstallId=" + crashlyticsInstallId + ", "
				+ "firebaseInstallationId=" + firebaseInstallationId
				+ "}";
	}
}
