/*
 * The latest SDK release as latest.json describes it; an empty release has no version.
 */
package im.getsocial.plugin.entity

import im.getsocial.plugin.GetSocialConstants
import im.getsocial.plugin.Utils

class GetSocialReleaseVersion {
    String version

    boolean isNewerThan(String otherVersion) {
        return Utils.compareStringVersions(version, otherVersion) == GetSocialConstants.COMPARATOR_HIGHER
    }
}
