/*
 * Lists SceneTrigger constants by position and answers isEnabled for each SceneMemberFilter from a
 * set of boolean flags. The flags are written through matching setters and all start false, so
 * every filter except ALL reports disabled until its setter is called with true. The item list
 * itself does not depend on the flags: it always covers the whole enum.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.api.enums.SceneMemberFilter;
import com.telvilix.network.api.enums.SceneTrigger;

public class TriggersEnumAdapter extends BaseSceneMemberAdapter {
    /**
     * Each flag backs exactly one filter case in isEnabled. Some names differ, for example
     * mHasZoneDws backs ZONE_OPEN_CLOSE and mHasZwave backs ZWAVE_ALL.
     */
    private boolean mHasAudio;
    private boolean mHasBarrier;
    private boolean mHasBattery;
    private boolean mHasDimmer;
    private boolean mHasFob;
    private boolean mHasHelipad;
    private boolean mHasHelitouch;
    private boolean mHasLock;
    private boolean mHasPinger;
    private boolean mHasPinpad;
    private boolean mHasPosition;
    private boolean mHasSensor;
    private boolean mHasSwitch;
    private boolean mHasTStat;
    private boolean mHasZone;
    private boolean mHasZoneDws;
    private boolean mHasZoneMotion;
    private boolean mHasZoneTemp;
    private boolean mHasZwave;

    public TriggersEnumAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }

    @Override
    public SceneTrigger getItem(int position) {
        // The position indexes straight into values(), so rows follow the enum's declaration
        // order. A position below 0 or at least the enum length throws
        // ArrayIndexOutOfBoundsException.
        return SceneTrigger.values()[position];
    }

    @Override
    public int getItemCount() {
        // The count equals the number of constants, so every trigger gets a row whatever the flags
        // say.
        return SceneTrigger.values().length;
    }

    @Override
    boolean isEnabled(SceneMemberFilter filter) {
        // ALL always returns true. Every other listed filter returns its flag, so a filter is
        // enabled only after the matching setter has stored true.
        switch (filter) {
            case ALL:
                return true;
            case AUDIO:
                return mHasAudio;
            case BARRIER:
                return mHasBarrier;
            case BATTERY:
                return mHasBattery;
            case DIMMER:
                return mHasDimmer;
            case FOB:
                return mHasFob;
            case ZONE_MOTION:
                return mHasZoneMotion;
            case HELIPAD:
                return mHasHelipad;
            case HELITOUCH:
                return mHasHelitouch;
            case LOCK:
                return mHasLock;
            case ZONE_OPEN_CLOSE:
                return mHasZoneDws;
            case ZONE_TEMP:
                return mHasZoneTemp;
            case PINGER:
                return mHasPinger;
            case PINPAD:
                return mHasPinpad;
            case POSITION:
                return mHasPosition;
            case SENSOR:
                return mHasSensor;
            case SWITCH:
                return mHasSwitch;
            case T_STAT:
                return mHasTStat;
            case ZONE:
                return mHasZone;
            case ZWAVE_ALL:
                return mHasZwave;
            // Any SceneMemberFilter constant without a case here reports disabled.
            default:
                return false;
        }
    }

    /**
     * These setters only store the flag and do not notify the adapter. Any redraw of an already
     * shown list is left to the caller.
     */
    public void setHasAudio(boolean hasAudio) {
        mHasAudio = hasAudio;
    }

    public void setHasBarrier(boolean hasBarrier) {
        mHasBarrier = hasBarrier;
    }

    public void setHasBattery(boolean hasBattery) {
        mHasBattery = hasBattery;
    }

    public void setHasDimmer(boolean hasDimmer) {
        mHasDimmer = hasDimmer;
    }

    public void setHasFob(boolean hasFob) {
        mHasFob = hasFob;
    }

    public void setHasHelipad(boolean hasHelipad) {
        mHasHelipad = hasHelipad;
    }

    public void setHasHelitouch(boolean hasHelitouch) {
        mHasHelitouch = hasHelitouch;
    }

    public void setHasLock(boolean hasLock) {
        mHasLock = hasLock;
    }

    public void setHasPinger(boolean hasPinger) {
        mHasPinger = hasPinger;
    }

    public void setHasPinpad(boolean hasPinpad) {
        mHasPinpad = hasPinpad;
    }

    public void setHasPosition(boolean hasPosition) {
        mHasPosition = hasPosition;
    }

    public void setHasSensor(boolean hasSensor) {
        mHasSensor = hasSensor;
    }

    public void setHasSwitch(boolean hasSwitch) {
        mHasSwitch = hasSwitch;
    }

    public void setHasTStat(boolean hasTStat) {
        mHasTStat = hasTStat;
    }

    public void setHasZone(boolean hasZone) {
        mHasZone = hasZone;
    }

    /**
     * Feeds the ZONE_OPEN_CLOSE filter, not a filter named after dws.
     */
    public void setHasZoneDws(boolean hasZoneDws) {
        mHasZoneDws = hasZoneDws;
    }

    public void setHasZoneMotion(boolean hasZoneMotion) {
        mHasZoneMotion = hasZoneMotion;
    }

    /**
     * Feeds the ZONE_TEMP filter.
     */
    public void setHasZoneTemp(boolean hasZoneTemp) {
        mHasZoneTemp = hasZoneTemp;
    }

    /**
     * Feeds the ZWAVE_ALL filter.
     */
    public void setHasZwave(boolean hasZwave) {
        mHasZwave = hasZwave;
    }
}
