package ru.dordania.datapack.domains.identity;

import java.util.UUID;

/**
 * Stand-in for the maker's outside domain library (not served by any registry): a sign-in session
 * of an account and its profile, written and read by Gson.
 */
public class Session {
    private String sessionId;
    private long accountId;
    private long profileId;

    public static Session create(long accountId, long profileId) {
        Session session = new Session();
        session.sessionId = UUID.randomUUID().toString();
        session.accountId = accountId;
        session.profileId = profileId;
        return session;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getProfileId() {
        return profileId;
    }
}
