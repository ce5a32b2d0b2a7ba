/*
 * Holds a scene row's views (name, on/off switch, details) and the scene's device id, name, id,
 * and its actions and triggers as JSON arrays. Click wiring comes from BaseViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import org.json.JSONArray;

public final class SceneViewHolder extends BaseViewHolder {
    public final TextView mName;
    public final SwitchCompat mState;
    public final TextView mDetail;
    public String mDeviceId;
    public String mSceneName;
    public int mSceneId;
    /**
     * Both arrays start empty rather than null, so code that reads them before a bind sees length
     * 0.
     */
    public JSONArray mActions = new JSONArray();
    public JSONArray mTriggers = new JSONArray();

    public SceneViewHolder(View item, OnItemClickListener listener,
                           OnItemLongClickListener longListener) {
        super(item, listener, longListener);
        mName = item.findViewById(R.id.name);
        mDetail = item.findViewById(R.id.details);
        mState = item.findViewById(R.id.state);
    }
}
