package com.ixnodor.agent.app.mobile.events;

import java.util.UUID;

/**
 * The app session: one id for the life of the process.
 */
public class MSession {
    private static final String sessionId = UUID.randomUUID().toString();

    public static String getSessionId() {
        return sessionId;
    }
}
