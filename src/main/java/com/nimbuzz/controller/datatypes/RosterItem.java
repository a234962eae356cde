/*
 * A contact or, when isContact is false, a room: its jid, name, nickname, groups and status.
 */
package com.nimbuzz.controller.datatypes;

/**
 * Holds one roster entry, and the same type also stands for a room when isContact is false; all
 * fields are public and are also written directly by callers.
 */
public class RosterItem
{
  public String jid;
  public String name;
  public String subscription;
  public String ask;
  public String nickname;
  public String resource;
  public String[] groups;
  public int status;
  public boolean chatStateActive;
  public boolean isContact;

  /**
   * Delegates with isContact true, so every item built through this constructor counts as a
   * contact and never as a room.
   */
  public RosterItem(String jid, String name, String subscription, String ask, int status, String[] groups) {
    this(jid, name, subscription, ask, status, groups, true);
  }

  public RosterItem(String jid, String name, String subscription, String ask, int status, String[] groups, boolean isContact) {
    this.jid = jid;
    this.name = name;
    this.subscription = subscription;
    this.ask = ask;
    this.status = status;
    this.groups = groups;
    this.isContact = isContact;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public String getName() {
    return this.name;
  }

  public String getDisplayName() {
    // Prefers the nickname, then the name, then the jid. For example, a null nickname with name
    // "Ann" gives "Ann", and when both are null the jid is returned.
    return this.nickname != null ? this.nickname : this.name != null ? this.name : this.jid;
  }

  public static String extractResource(String jid) {
    int slash = jid.indexOf('/');
    // Returns everything after the first slash, so "a@b/c/d" yields "c/d"; a jid without a slash
    // yields null, and a null jid throws.
    return slash != -1 ? jid.substring(slash + 1) : null;
  }

  public String toString() {
    // Appends the groups joined by commas after one space, e.g. "Ann <a@b> friends,work"; a null
    // groups array adds nothing.
    return getDisplayName() + " <" + this.jid + ">" + (this.groups != null ? " " + String.join(",", this.groups) : "");
  }
}
