/*
 * JSON payload pairing an account id with a profile id, serialized by the inherited toJson; both
 * values are fixed at construction.
 */
package ru.dordania.dbtool.redismessages;

public class ChatLogin extends RedisMessage {

  private final long accountId;
  private final long profileId;

  public ChatLogin(long accountId, long profileId) {
    this.accountId = accountId;
    this.profileId = profileId;
  }

  public long getAccountId() {
    return this.accountId;
  }

  public long getProfileId() {
    return this.profileId;
  }

}
