package ru.dordania.dbtool;

import io.lettuce.core.pubsub.RedisPubSubListener;

import ru.dordania.dbtool.redismessages.IRedisMessage;

/**
 * Publish and subscribe for Redis channels. Listeners receive String channel names and String
 * payloads.
 */
public interface IRedisChannelService {

    /**
     * Отправка сообщения канал
     * @param channel канал
     * @param redisMessage сообщение
     */
    void publish(IRedisChannel channel, IRedisMessage redisMessage);

    /**
     * Подписка на канал
     * @param channel канал
     * @param listener подписчик
     */
    void subscribe(IRedisChannel channel, RedisPubSubListener<String, String> listener);
}
