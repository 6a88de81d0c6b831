/*
 * Offline connector for -Dim.getsocial.plugin.mocks=true: answers the latest-release request with
 * a release and any other request with an enabled Android configuration, without network.
 */
package im.getsocial.plugin.mocks

import im.getsocial.plugin.GetSocialConstants
import im.getsocial.plugin.api.RemoteServerConnector

class MockRemoteServerConnector implements RemoteServerConnector {
    static final String RELEASE_JSON = '{"version": "6.9.0"}'
    static final String REMOTE_CONFIG_JSON = '{"android": {"enabled": true, "domains": ["mock.app.example"]}}'

    @Override
    void get(String url, Closure onSuccess, Closure onFailure) {
        onSuccess(url == GetSocialConstants.LATEST_JSON ? RELEASE_JSON : REMOTE_CONFIG_JSON)
    }
}
