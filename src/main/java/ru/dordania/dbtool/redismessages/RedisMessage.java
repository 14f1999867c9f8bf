/*
 * Base class whose toJson serializes the runtime subclass's fields with one shared Gson instance,
 * so subclasses need no serialization code.
 */
package ru.dordania.dbtool.redismessages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class RedisMessage implements IRedisMessage {

  private static final Gson gson = new GsonBuilder().create();

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

}
