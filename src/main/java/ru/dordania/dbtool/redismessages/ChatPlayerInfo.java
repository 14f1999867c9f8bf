/*
 * JSON payload of a profile id, a name, a ckanId value and a set of friend ids, serialized by the
 * inherited toJson.
 */
package ru.dordania.dbtool.redismessages;

import java.util.Set;

public class ChatPlayerInfo extends RedisMessage {

  private final long profileId;
  private final String name;
  /**
   * Gson uses field names as JSON keys, so renaming ckanId or friendId changes the message format
   * that receivers parse.
   */
  private final long ckanId;
  private final Set<Long> friendId;

  public ChatPlayerInfo(long profileId, String name, long ckanId, Set<Long> friendId) {
    this.profileId = profileId;
    this.name = name;
    this.ckanId = ckanId;
    this.friendId = friendId;
  }

  public long getProfileId() {
    return profileId;
  }

  public String getName() {
    return name;
  }

  public long getCkanId() {
    return ckanId;
  }

  public Set<Long> getFriendId() {
    return friendId;
  }

}
