/*
 * Names a Redis channel; a lambda can provide the name.
 */
package ru.dordania.dbtool;

@FunctionalInterface
public interface IRedisChannel {

    String getChannelName();
}
