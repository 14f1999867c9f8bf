/*
 * Makes the library's in-memory session cache injectable as one shared instance, fed by the Redis
 * channel service and the provider that loads sessions.
 */
package example;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ru.dordania.dbtool.IRedisChannelService;
import ru.dordania.dbtool.SessionInMemoryCache;
import ru.dordania.prototool.gateway.ISessionProvider;

@Singleton
public class ExampleSessionCache extends SessionInMemoryCache {

    @Inject
    public ExampleSessionCache(IRedisChannelService redisChannelService, ISessionProvider sessionProvider) {
        super(redisChannelService, sessionProvider);
    }
}
