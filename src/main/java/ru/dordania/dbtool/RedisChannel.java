/*
 * Lists the Redis pub/sub channels as enum constants, each with a dotted channel name, and
 * resolves a received name back to its constant through a lookup map built once when the enum
 * loads.
 */
package ru.dordania.dbtool;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum RedisChannel implements IRedisChannel {
    DATAPACK_UPDATE_REQUEST("datapack.update.request"),
    DATAPACK_UPDATE_RESPONSE("datapack.update.response"),
    SESSION_PROFILE("session.profile"),
    SESSION_ALL("session.all"),
    CHAT_LOGIN("chat.login"),
    CHAT_PLAYER_INFO("chat.player.info"),
    CHAT_CLAN_ADD("chat.clan.add"),
    CHAT_CLAN_REMOVE("chat.clan.remove"),
    CHAT_FRIEND_ADD("chat.friend.add"),
    CHAT_FRIEND_REMOVE("chat.friend.remove"),
    ACHIEVEMENT("achievement"),
    ;

    private final String name;
    /**
     * Keyed by getChannelName; toMap throws on a duplicate key, so two constants sharing a channel
     * name would make enum initialisation fail.
     */
    private static final Map<String, RedisChannel> map = Arrays.stream(RedisChannel.values()).collect(Collectors.toMap(RedisChannel::getChannelName, Function.identity()));

    RedisChannel(String name) {
        this.name = name;
    }

    public static RedisChannel getByName(String name) {
        RedisChannel channel = map.get(name);
        // An unknown name fails here rather than returning null, so callers never get a null
        // channel.
        if (channel == null) {
            throw new IllegalArgumentException("enum type has no constant with the name " + name);
        }
        return channel;
    }

    @Override
    public String getChannelName() {
        // Falls back to the constant's own name when the given name is null or empty.
        if (Strings.isNullOrEmpty(name)) {
            return this.name();
        } else {
            return name;
        }
    }
}
