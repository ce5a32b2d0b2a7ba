/*
 * Holds one user's identity, PIN, master flag and a Permissions set, and carries them between
 * Android components as a Parcel. writeToParcel writes the five fields in a fixed order, and the
 * private Parcel constructor reads them back in that same order, with Permissions nested through
 * its own CREATOR. reset puts every field back to the values a new instance starts with.
 */
package com.telvilix.util;

import android.os.Parcel;
import android.os.Parcelable;

public final class HelixUser implements Parcelable {
  private String mApiUserId;
  private boolean mIsMasterUser;
  private Permissions mPermissions = new Permissions();
  /**
   * Default and reset value; getUserNumber widens this byte with sign extension, so -1 reads back
   * as -1.
   */
  private byte mUserNumber = -1;
  private String mUserPIN;

  public static final Creator<HelixUser> CREATOR = new Creator<HelixUser>() {
    @Override
    public HelixUser createFromParcel(Parcel source) {
      return new HelixUser(source);
    }

    @Override
    public HelixUser[] newArray(int size) {
      return new HelixUser[size];
    }
  };

  public HelixUser() {
  }

  /**
   * Must read fields in exactly the order writeToParcel writes them, or each later field would be
   * read from the wrong slot.
   */
  private HelixUser(Parcel source) {
    mApiUserId = source.readString();
    mIsMasterUser = source.readByte() != 0;
    mPermissions = source.readParcelable(Permissions.class.getClassLoader());
    mUserNumber = source.readByte();
    mUserPIN = source.readString();
  }

  public String getApiUserId() {
    return mApiUserId;
  }

  public Permissions getPermissions() {
    return mPermissions;
  }

  public int getUserNumber() {
    return mUserNumber;
  }

  public String getUserPIN() {
    return mUserPIN;
  }

  public boolean isMasterUser() {
    return mIsMasterUser;
  }

  public void reset() {
    mApiUserId = null;
    mIsMasterUser = false;
    mPermissions = new Permissions();
    mUserNumber = -1;
    mUserPIN = null;
  }

  public void setApiUserId(String apiUserId) {
    mApiUserId = apiUserId;
  }

  public void setMasterUser(boolean masterUser) {
    mIsMasterUser = masterUser;
  }

  public void setUserNumber(byte userNumber) {
    mUserNumber = userNumber;
  }

  public void setUserPIN(String userPin) {
    mUserPIN = userPin;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mApiUserId);
    // Stored as 1 or 0; the reader treats any nonzero byte as true.
    dest.writeByte((byte) (mIsMasterUser ? 1 : 0));
    dest.writeParcelable(mPermissions, flags);
    dest.writeByte(mUserNumber);
    dest.writeString(mUserPIN);
  }
}
