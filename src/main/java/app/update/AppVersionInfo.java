/*
 * Value record for one parsed update, holding the version code and name, download URL, changelog,
 * force flag and sha256 string in final fields. Equality, hashing and the string form each use all
 * six fields, in declaration order.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class AppVersionInfo {
    public final int versionCode;
    public final String versionName;
    public final String downloadUrl;
    public final String changelog;
    public final boolean forceUpdate;
    public final String sha256;

    public AppVersionInfo(int versionCode, String versionName, String downloadUrl, String changelog, boolean forceUpdate, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.changelog = changelog;
        this.forceUpdate = forceUpdate;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppVersionInfo)) {
            return false;
        }
        AppVersionInfo other = (AppVersionInfo) o;
        // Fields are compared in declaration order, and the first difference returns false; the
        // strings are compared through Intrinsics.areEqual.
        if (versionCode != other.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(versionName, other.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(downloadUrl, other.downloadUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(changelog, other.changelog)) {
            return false;
        }
        if (forceUpdate != other.forceUpdate) {
            return false;
        }
        if (!Intrinsics.areEqual(sha256, other.sha256)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step adds one field's hash and multiplies by 31. For example, versionCode 1 gives
        // 31 before versionName is added, and a true forceUpdate contributes Boolean.hashCode
        // 1231.
        int result = Integer.hashCode(versionCode) * 31;
        result = (versionName.hashCode() + result) * 31;
        result = (downloadUrl.hashCode() + result) * 31;
        result = (changelog.hashCode() + result) * 31;
        result = (Boolean.hashCode(forceUpdate) + result) * 31;
        return sha256.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Produces, for example, AppVersionInfo(versionCode=12, versionName=1.2, ...) with the
        // remaining fields in declaration order.
        return "AppVersionInfo(versionCode=" + versionCode + ", versionName=" + versionName + ", downloadUrl=" + downloadUrl
                + ", changelog=" + changelog + ", forceUpdate=" + forceUpdate + ", sha256=" + sha256 + ")";
    }
}
