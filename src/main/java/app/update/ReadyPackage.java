/*
 * Immutable value for an update package: version code and name, changelog text, a force-update
 * flag and a file. Equality and hashing cover all five fields, and MainTask treats a package with
 * versionCode 5 or lower as absent.
 */
package app.update;

import java.io.File;
import java.util.Objects;

public final class ReadyPackage {
    public final int versionCode;
    public final String versionName;
    public final String changelog;
    public final boolean forceUpdate;
    public final File file;

    public ReadyPackage(int versionCode, String versionName, String changelog, boolean forceUpdate, File file) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changelog = changelog;
        this.forceUpdate = forceUpdate;
        this.file = file;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadyPackage)) {
            return false;
        }
        ReadyPackage readyPackage = (ReadyPackage) obj;
        // Objects.equals is used for the reference fields, so two packages whose versionName is
        // null on both sides still compare equal.
        if (this.versionCode != readyPackage.versionCode || !Objects.equals(this.versionName, readyPackage.versionName) || !Objects.equals(this.changelog, readyPackage.changelog) || this.forceUpdate != readyPackage.forceUpdate || !Objects.equals(this.file, readyPackage.file)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order with multiplier 31; versionCode 7 contributes 7*31 = 217
        // before versionName's hash is added. hashCode is called directly on versionName,
        // changelog and file, so all three must be non-null when a package is hashed.
        int hash = Integer.hashCode(this.versionCode) * 31;
        hash = (this.versionName.hashCode() + hash) * 31;
        hash = (this.changelog.hashCode() + hash) * 31;
        hash = (Boolean.hashCode(this.forceUpdate) + hash) * 31;
        return this.file.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "ReadyPackage(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", changelog=" + this.changelog + ", forceUpdate=" + this.forceUpdate + ", file=" + this.file + ")";
    }
}
