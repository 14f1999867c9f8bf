/*
 * JSON payload of a profile id and a friend id. Gson writes only the fields, so its JSON has the
 * same shape as ChatFriendRemove's.
 */
package ru.dordania.dbtool.redismessages;

public class ChatFriendAdd extends RedisMessage {

  private final long profileId;
  private final long friendId;

  public ChatFriendAdd(long profileId, long friendId) {
    this.profileId = profileId;
    this.friendId = friendId;
  }

  public long getProfileId() {
    return profileId;
  }

  public long getFriendId() {
    return friendId;
  }
}
