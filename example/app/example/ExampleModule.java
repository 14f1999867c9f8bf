/*
 * Configures Guice so sessions are read through RedisSessionProvider and the in-memory session
 * cache is built when the injector starts, not on first use. requestStaticInjection fills the
 * static members of the four authorize action classes with the bound services.
 */
package example;

import com.google.inject.AbstractModule;

import ru.dordania.dbtool.AuthorizeAction;
import ru.dordania.dbtool.IRedisCacheService;
import ru.dordania.dbtool.IRedisChannelService;
import ru.dordania.dbtool.ISessionInMemoryCache;
import ru.dordania.dbtool.authactions.AuthorizeWithAccountAction;
import ru.dordania.dbtool.authactions.AuthorizeWithPasswordAction;
import ru.dordania.dbtool.authactions.AuthorizeWithProfileAction;
import ru.dordania.prototool.gateway.ISessionProvider;

/**
 * Binds the library's services; the session cache is eager, so it subscribes to session.all at
 * start.
 */
public class ExampleModule extends AbstractModule {

    @Override
    protected void configure() {
        // Both Redis interfaces go to one class, and its @Singleton scope makes them share a
        // single instance.
        bind(IRedisChannelService.class).to(ExampleRedisService.class);
        bind(IRedisCacheService.class).to(ExampleRedisService.class);
        bind(ISessionProvider.class).to(RedisSessionProvider.class);
        bind(ISessionInMemoryCache.class).to(ExampleSessionCache.class).asEagerSingleton();
        requestStaticInjection(AuthorizeAction.class, AuthorizeWithAccountAction.class,
                AuthorizeWithProfileAction.class, AuthorizeWithPasswordAction.class);
    }
}
