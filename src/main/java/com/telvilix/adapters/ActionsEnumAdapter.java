/*
 * Lists every SceneAction constant in declaration order, where position n shows
 * SceneAction.values()[n], and decides for each row whether it is enabled. The decision follows
 * the row's SceneMemberFilter. ALL and ZWAVE_ALL are always enabled, eight device-type filters
 * follow flags the caller sets through the setters, and any other filter is disabled. Every flag
 * starts false, so until a setter runs only ALL and ZWAVE_ALL rows are enabled. The base class
 * calls isEnabled while binding, so a changed flag only shows on rows bound after the change.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.api.enums.SceneAction;
import com.telvilix.network.api.enums.SceneMemberFilter;

public class ActionsEnumAdapter extends BaseSceneMemberAdapter
{
    private boolean mHasLock;
    private boolean mHasBarrier;
    private boolean mHasDimmer;
    private boolean mHasSwitch;
    private boolean mHasTStat;

    private boolean mHasTstatSetback;
    private boolean mHasVideo;
    private boolean mHasVoice;


    public ActionsEnumAdapter(Context context, OnItemClickListener listener)
    {
        super(context, listener);
    }

    @Override
    public SceneAction getItem(int position)
    {
        // position must stay below getItemCount(), which is the length of the same values() array.
        return SceneAction.values()[position];
    }

    @Override
    public int getItemCount()
    {
        return SceneAction.values().length;
    }

    @Override
    boolean isEnabled(SceneMemberFilter filter)
    {
        switch (filter)
        {
            case BARRIER:
                return mHasBarrier;
            case DIMMER:
                return mHasDimmer;
            case LOCK:
                return mHasLock;
            case SWITCH:
                return mHasSwitch;
            case T_STAT:
                return mHasTStat;
            case T_STAT_SETBACK:
                return mHasTstatSetback;
            case VIDEO:
                return mHasVideo;
            case VOICE:
                return mHasVoice;
            case ALL:
            case ZWAVE_ALL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Setters for Enabling Scene Actions below depending on the availability of some state.
     */

    public void setHasBarrier(boolean hasBarrier)
    {
        mHasBarrier = hasBarrier;
    }

    public void setHasDimmer(boolean hasDimmer)
    {
        mHasDimmer = hasDimmer;
    }

    public void setHasLock(boolean hasLock)
    {
        mHasLock = hasLock;
    }

    public void setHasSwitch(boolean hasSwitch)
    {
        mHasSwitch = hasSwitch;
    }

    public void setHasTStat(boolean hasTStat)
    {
        mHasTStat = hasTStat;
    }

    public void setHasTstatSetback(boolean hasTstatSetback)
    {
        mHasTstatSetback = hasTstatSetback;
    }

    public void setHasVideo(boolean hasVideo)
    {
        this.mHasVideo = hasVideo;
    }

    public void setHasVoice(boolean hasVoice)
    {
        this.mHasVoice = hasVoice;
    }
}
