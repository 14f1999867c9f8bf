/*
 * JSON payload carrying a profile id and an integer per counter type, serialized by the inherited
 * toJson. The map is held as passed.
 */
package ru.dordania.dbtool.redismessages;

import java.util.Map;

import ru.dordania.datapack.templates.achievement.CounterType;

public class AchievementMessage extends RedisMessage {
  private final long profileId;
  private final Map<CounterType, Integer> counters;

  public AchievementMessage(long profileId, Map<CounterType, Integer> counters) {
    this.profileId = profileId;
    this.counters = counters;
  }

  public long getProfileId() {
    return profileId;
  }

  public Map<CounterType, Integer> getCounters() {
    return counters;
  }
}
