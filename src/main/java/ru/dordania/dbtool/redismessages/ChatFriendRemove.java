/*
 * JSON payload of a profile id and a friend id. Its JSON has the same shape as ChatFriendAdd's,
 * because Gson does not write the class name.
 */
package ru.dordania.dbtool.redismessages;

public class ChatFriendRemove extends RedisMessage {

  private final long profileId;
  private final long friendId;

  public ChatFriendRemove(long profileId, long friendId) {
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
