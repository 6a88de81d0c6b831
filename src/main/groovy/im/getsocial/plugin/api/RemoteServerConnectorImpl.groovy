/*
 * Performs the loaders' requests over HTTP with the JDK's URLConnection. A 2xx answer hands on its
 * body; any other answer hands on the status and the server's error text, and a connection failure
 * hands on the exception's text.
 */
package im.getsocial.plugin.api

class RemoteServerConnectorImpl implements RemoteServerConnector {
    private static final int TIMEOUT_MS = 10000

    @Override
    void get(String url, Closure onSuccess, Closure onFailure) {
        def body
        try {
            HttpURLConnection connection = new URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            int code = connection.responseCode
            if (code < 200 || code >= 300) {
                String errorText = connection.errorStream?.getText("UTF-8") ?: connection.responseMessage
                onFailure("HTTP ${code}: ${errorText}".toString())
                return
            }
            body = connection.inputStream.getText("UTF-8")
        } catch (IOException exception) {
            onFailure(exception.toString())
            return
        }
        onSuccess(body)
    }
}
