package ru.dordania.dbtool;

import java.util.List;
import java.util.Map;

import ru.dordania.datapack.domains.identity.Session;

public interface ISessionInMemoryCache {
    /**
     * Авторизация токена и получение сессии для запроса. Токен проверяется и получается сессия.
     * Если сессия содержит zero для accountId или profileId, происходит попытка обновить сессию из провеждера сессий.
     * @return сессия
     */
    Session authorizeWithProfile(String accessTokenStr);

    /**
     * Получение сессии по токену. Токен проверяется и получается сессия.
     * Если сессии не существует -> исключение
     * @return сессия
     */
    Session getSession(String sessionId);

    /**
     * Удаляет сессию из базы
     * @param sessionId ид сессии
     */
    void invalidate(String sessionId);

    /**
     * Добавялет сессию в базу. Используется из листенера для обновления базы
     * @param session сессия
     */
    void put(Session session);

    /**
     * Получить количество
     * @return Количество
     */
    Long getCountSessions();

    /**
     * Определяет онлайн (найдена активная сессия) аккаунтов из коллекции
     * @param ids массив accountId для проверки на онлайн
     * @return Карта по accountId из ids (1, если в кеше есть его сессия, иначе 0)
     */
    Map<Long, Integer> isOnline(List<Long> ids);

    /**
     * Получить все сесии
     * @return сессии
     */
    Map<String, Session> getOnlineSessions();

    /**
     * Looks up by accountId only. In SessionInMemoryCache it returns the first cached session with
     * that account, or null.
     */
    String findSessionIdByAccountAndProfile(long accountId);

    /**
     * In SessionInMemoryCache it returns the given id while that session is still cached,
     * otherwise the id found for accountId, which may be null.
     */
    String actualizeSessionId(String sessionIdStringFromMsg, long accountId);
}
