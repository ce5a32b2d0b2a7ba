/*
 * Holds eleven independent boolean flags, each with a getter and a setter, and passes them through
 * an Android Parcel. Every flag starts false in a new instance. writeToParcel writes the flags as
 * 1 or 0 in field order, and the private Parcel constructor reads them back in that order.
 * HelixUser nests one instance inside its own parcel, so the layout here also decides where
 * HelixUser's later fields are read from.
 */
package com.telvilix.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Permissions implements Parcelable {
  private boolean mCanArmAway;
  private boolean mCanArmLevel6;
  private boolean mCanArmLevel7;
  private boolean mCanArmLevel8;
  private boolean mCanArmNight;
  private boolean mCanArmStay;
  private boolean mCanBypassZones;
  private boolean mCanDisarm;
  private boolean mCanDisarmAllOff;
  private boolean mCanRename;
  private boolean mCanSetChimes;

  /**
   * Used by Parcel.readParcelable, as in HelixUser, to rebuild an instance; newArray only
   * allocates an array whose slots are null.
   */
  public static final Creator<Permissions> CREATOR = new Creator<Permissions>() {
    @Override
    public Permissions createFromParcel(Parcel source) {
      return new Permissions(source);
    }

    @Override
    public Permissions[] newArray(int size) {
      return new Permissions[size];
    }
  };

  /**
   * Package-private, so an empty instance can only be built from com.telvilix.util, such as
   * HelixUser. Other code gets instances from a parcel.
   */
  Permissions() {
  }

  /**
   * Reads exactly eleven values in the order writeToParcel writes them. Adding, removing or
   * reordering a flag must change both methods together; otherwise later flags, and the HelixUser
   * fields read after this block, would come from the wrong slots.
   */
  private Permissions(Parcel source) {
    // Any nonzero byte reads as true, though writeToParcel only ever writes 1 or 0.
    mCanArmAway = source.readByte() != 0;
    mCanArmLevel6 = source.readByte() != 0;
    mCanArmLevel7 = source.readByte() != 0;
    mCanArmLevel8 = source.readByte() != 0;
    mCanArmNight = source.readByte() != 0;
    mCanArmStay = source.readByte() != 0;
    mCanBypassZones = source.readByte() != 0;
    mCanDisarm = source.readByte() != 0;
    mCanDisarmAllOff = source.readByte() != 0;
    mCanRename = source.readByte() != 0;
    mCanSetChimes = source.readByte() != 0;
  }

  public boolean canArmAway() {
    return mCanArmAway;
  }

  public boolean canArmLevel6() {
    return mCanArmLevel6;
  }

  public boolean canArmLevel7() {
    return mCanArmLevel7;
  }

  public boolean canArmLevel8() {
    return mCanArmLevel8;
  }

  public boolean canArmNight() {
    return mCanArmNight;
  }

  public boolean canArmStay() {
    return mCanArmStay;
  }

  public boolean canBypassZones() {
    return mCanBypassZones;
  }

  public boolean canDisarm() {
    return mCanDisarm;
  }

  public boolean canDisarmAllOff() {
    return mCanDisarmAllOff;
  }

  public boolean canRename() {
    return mCanRename;
  }

  public boolean canSetChimes() {
    return mCanSetChimes;
  }

  /**
   * Setters change only this object, but HelixUser.getPermissions returns its own instance rather
   * than a copy, so setting a flag on that result changes the user's permissions directly.
   */
  public void setCanArmAway(boolean canArmAway) {
    mCanArmAway = canArmAway;
  }

  public void setCanArmLevel6(boolean canArmLevel6) {
    mCanArmLevel6 = canArmLevel6;
  }

  public void setCanArmLevel7(boolean canArmLevel7) {
    mCanArmLevel7 = canArmLevel7;
  }

  public void setCanArmLevel8(boolean canArmLevel8) {
    mCanArmLevel8 = canArmLevel8;
  }

  public void setCanArmNight(boolean canArmNight) {
    mCanArmNight = canArmNight;
  }

  public void setCanArmStay(boolean canArmStay) {
    mCanArmStay = canArmStay;
  }

  public void setCanBypassZones(boolean canBypassZones) {
    mCanBypassZones = canBypassZones;
  }

  public void setCanDisarm(boolean canDisarm) {
    mCanDisarm = canDisarm;
  }

  public void setCanDisarmAllOff(boolean canDisarmAllOff) {
    mCanDisarmAllOff = canDisarmAllOff;
  }

  public void setCanRename(boolean canRename) {
    mCanRename = canRename;
  }

  public void setCanSetChimes(boolean canSetChimes) {
    mCanSetChimes = canSetChimes;
  }

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Example: a user who may only arm away and disarm writes 1,0,0,0,0,0,0,1,0,0,0, with the
    // eighth value being the disarm flag.
    dest.writeByte((byte) (mCanArmAway ? 1 : 0));
    dest.writeByte((byte) (mCanArmLevel6 ? 1 : 0));
    dest.writeByte((byte) (mCanArmLevel7 ? 1 : 0));
    dest.writeByte((byte) (mCanArmLevel8 ? 1 : 0));
    dest.writeByte((byte) (mCanArmNight ? 1 : 0));
    dest.writeByte((byte) (mCanArmStay ? 1 : 0));
    dest.writeByte((byte) (mCanBypassZones ? 1 : 0));
    dest.writeByte((byte) (mCanDisarm ? 1 : 0));
    dest.writeByte((byte) (mCanDisarmAllOff ? 1 : 0));
    dest.writeByte((byte) (mCanRename ? 1 : 0));
    dest.writeByte((byte) (mCanSetChimes ? 1 : 0));
  }
}
