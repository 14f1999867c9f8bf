/*
 * Single-method contract for turning a message object into its JSON text.
 */
package ru.dordania.dbtool.redismessages;

@FunctionalInterface
public interface IRedisMessage {
  String toJson();
}
