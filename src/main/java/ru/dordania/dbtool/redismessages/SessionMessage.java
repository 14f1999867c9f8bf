/*
 * Carries a session change: the old session, the new session and the change type. SessionListener
 * parses it back with Gson, which sets the fields directly without the constructor. The setters
 * allow a message to be adjusted before toJson is called.
 */
package ru.dordania.dbtool.redismessages;

import ru.dordania.datapack.domains.identity.Session;

public class SessionMessage extends RedisMessage {

  private Session oldSession;

  private Session newSession;

  private Type type;

  public SessionMessage(Session oldSession, Session newSession, Type type) {
    this.oldSession = oldSession;
    this.newSession = newSession;
    this.type = type;
  }

  public Session getOldSession() {
    return oldSession;
  }

  public void setOldSession(Session oldSession) {
    this.oldSession = oldSession;
  }

  public Session getNewSession() {
    return newSession;
  }

  public void setNewSession(Session newSession) {
    this.newSession = newSession;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  /**
   * The change kinds SessionListener acts on: UPDATE uses both sessions, CREATE only the new one
   * and EXPIRE only the old one. Gson writes the constant's name, so renaming a constant changes
   * the JSON.
   */
  public enum Type {

    UPDATE, CREATE, EXPIRE

  }

}
