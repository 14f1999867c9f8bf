/*
 * Builds the Redis service from the redis.url config entry plus Play's application lifecycle and
 * executor. Typesafe Config throws when redis.url is missing, so startup fails early.
 */
package example;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.typesafe.config.Config;

import play.inject.ApplicationLifecycle;

import ru.dordania.dbtool.AbstractRedisService;

import scala.concurrent.ExecutionContextExecutor;

@Singleton
public class ExampleRedisService extends AbstractRedisService {

    @Inject
    public ExampleRedisService(Config config, ApplicationLifecycle applicationLifecycle, ExecutionContextExecutor executionContext) {
        super(config.getString("redis.url"), applicationLifecycle, executionContext);
    }
}
