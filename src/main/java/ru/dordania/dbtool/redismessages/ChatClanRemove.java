/*
 * JSON payload of a profile id and a clan id. Its JSON has the same shape as ChatClanAdd's,
 * because Gson does not write the class name.
 */
package ru.dordania.dbtool.redismessages;

public class ChatClanRemove extends RedisMessage {

  private final long profileId;
  private final long clanId;

  public ChatClanRemove(long profileId, long clanId) {
    this.profileId = profileId;
    this.clanId = clanId;
  }

  public long getProfileId() {
    return profileId;
  }

  public long getClanId() {
    return clanId;
  }
}
