/*
 * Holds the session token, a random 30-character string created at construction and replaced by
 * regenerateToken; volatile, so readers on other threads see the latest value.
 */
package co.garlador.garlador;

class SessionTokenProvider implements SessionInfo {
    private volatile String token;

    SessionTokenProvider() {
        regenerateToken();
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void regenerateToken() {
        token = Utils.randomString(30);
    }
}
