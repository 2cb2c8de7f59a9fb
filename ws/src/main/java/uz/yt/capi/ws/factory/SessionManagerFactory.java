/*
 * Builds one SessionManager when the class loads; each getSessionManager call returns that same
 * shared instance.
 */
package uz.yt.capi.ws.factory;

import uz.yt.capi.spi.plugin.manager.SessionManager;

/**
 * Единственный менеджер сессий программы.
 */
public class SessionManagerFactory {

    private static final SessionManager SESSION_MANAGER = new SessionManager();

    public static SessionManager getSessionManager() {
        return SESSION_MANAGER;
    }
}
