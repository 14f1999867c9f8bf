/*
 * JSON payload of a profile id and a clan id. Gson writes only the fields, not the class, so the
 * receiver must tell it apart from ChatClanRemove by other means.
 */
package ru.dordania.dbtool.redismessages;

public class ChatClanAdd extends RedisMessage {

  private final long profileId;
  private final long clanId;

  public ChatClanAdd(long profileId, long clanId) {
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
