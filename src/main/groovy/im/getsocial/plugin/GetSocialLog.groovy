/*
 * Hands out one shared Gradle logger named 'GetSocial' for plugin messages.
 */
package im.getsocial.plugin

import org.gradle.api.logging.Logging
import org.slf4j.Logger

class GetSocialLog {
    private static final Logger LOGGER = Logging.getLogger('GetSocial')

    public static Logger logger() {
        return LOGGER
    }
}
