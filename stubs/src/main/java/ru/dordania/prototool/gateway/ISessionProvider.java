package ru.dordania.prototool.gateway;

import java.util.concurrent.CompletionStage;

import ru.dordania.datapack.domains.identity.Session;

/**
 * Stand-in for the maker's outside gateway library (not served by any registry): where sessions
 * come from, completing with null for an unknown id.
 */
public interface ISessionProvider {
    CompletionStage<Session> getSession(String sessionId);
}
