/*
 * Binds garage door rows from a cursor of node data and turns each row's switch into open and
 * close commands. On a holder's first bind, while the socket is connected and the adapter is
 * online, it requests the node's name. After spaced delays it then requests the door state and,
 * when no command data is stored, the node's command classes. The shown state comes from a
 * barrierOperatorReport object. It is taken from the desired state when present and otherwise from
 * the reported state. The row is redrawn only when the state text differs from what the holder
 * last saw. Toggling the switch records a desired state, shows opening or closing, and either
 * updates demo data or sends a change request and arms a timeout.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BarrierOperatorViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageDoorsCursorAdapter extends HADeviceCursorAdapter<BarrierOperatorViewHolder>
{
    /**
     * Label text resolved once in the constructor: the fallback name prefix and the status words.
     */
    private String mController;

    private String mOpen;
    private String mClosed;
    private String mClosing;
    private String mOpening;
    private String mStopped;

    public GarageDoorsCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener)
    {
        super(context, listener, longListener);

        mController = context.getString(R.string.door_controller);
        mOpen = context.getString(R.string.open);
        mClosed = context.getString(R.string.closed);
        mClosing = context.getString(R.string.closing);
        mOpening = context.getString(R.string.opening);
        mStopped = context.getString(R.string.stopped);
    }

    @Override
    public void onBindViewHolder(final BarrierOperatorViewHolder holder, Cursor cursor)
    {
        // The node id comes from _id and the owning device from device_id_fkey; the requests and
        // the switch listener both use this pair.
        holder.mDeviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
        holder.mNodeId = cursor.getInt(cursor.getColumnIndex("_id"));

        final String name = cursor.getString(cursor.getColumnIndex("friendly_name"));
        final String commandData = cursor.getString(cursor.getColumnIndex("command_data"));
        final String stateDataText = cursor.getString(cursor.getColumnIndex("state_data"));
        final String desiredStateData = cursor.getString(cursor.getColumnIndex("desired_state_data"));
        // The text returned here, not the raw column, is what gets parsed and compared below.
        final String stateData = verifyStateData(stateDataText, holder, holder.mStatus);

        // An empty desired state becomes an empty JSON object, so parsing succeeds and finds no
        // report.
        final String desiredState = TextUtils.isEmpty(desiredStateData) ? "{}" : desiredStateData;

        // Reset on each bind so the delays count from one spacing: the state request goes out
        // after 1 x COMMAND_SPACING_INTERVAL and the command-class request, when needed, after 2
        // x.
        mMultiplier = 0;

        if (!holder.mRefreshed && SharedWebSocket.isConnected() && mOnline)
        {
            // Set before the requests go out, so later binds of the same holder do not send them
            // again.
            holder.mRefreshed = true;

            // device name
            Api.requestHelixZwaveDeviceName(holder.mDeviceId, holder.mNodeId);

            // get barrier operator level
            App.sHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Api.requestHelixZwaveGarageDoorState(holder.mDeviceId, holder.mNodeId);
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            if (TextUtils.isEmpty(commandData))
            {
                // command classes
                App.sHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Api.requestHelixZwaveNodeCommandClasses(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }
        }

        // Unnamed nodes fall back to the controller label plus the node id; node 7 becomes the
        // door_controller string followed by " 7".
        final String friendlyName = TextUtils.isEmpty(name) ? mController + " " + String.valueOf(holder.mNodeId) : name;

        holder.mName.setText(friendlyName);

        // Set before the early return below, so the switch's enabled state follows the connection
        // even when the state text is unchanged.
        holder.mState.setEnabled(SharedWebSocket.isConnected() && mOnline);

        // An unchanged state text returns early and skips the listener, icon, timeout and error
        // handling that follow.
        if (TextUtils.isEmpty(holder.mStateData))
        {
            // First pass, save the state data
            holder.mStateData = stateData;
        }
        else if (stateData.equals(holder.mStateData))
        {
            // State data has remained the same, don't change anything
            return;
        }
        else
        {
            // State changed, take the DB value
            holder.mStateData = stateData;
        }

        // Detached so that the setChecked calls below do not fire the old listener and send
        // commands; setListeners attaches a new one afterwards.
        holder.mState.setOnCheckedChangeListener(null);

        try
        {
            final JSONObject stateObject = new JSONObject(stateData);
            final JSONObject desiredObject = new JSONObject(desiredState);
            JSONObject levelObject = null;

            // The desired state takes priority, so a command's target is shown before the device
            // reports it.
            if (desiredObject.has("barrierOperatorReport"))
            {
                levelObject = desiredObject.optJSONObject("barrierOperatorReport");
            }
            else if (stateObject.has("barrierOperatorReport"))
            {
                levelObject = stateObject.optJSONObject("barrierOperatorReport");
            }

            if (levelObject != null)
            {
                final String state = levelObject.optString("state");

                // A report with no state value yet is shown as unchecked with the refreshing text.
                if (TextUtils.isEmpty(state))
                {
                    holder.mState.setChecked(false);
                    holder.mStatus.setText(mRefreshing);
                    holder.mIcon.setImageResource(R.drawable.ic_garage_unknown);
                }
                else if (state.equals("open"))
                {
                    holder.mState.setChecked(true);
                    holder.mStatus.setText(mOpen);
                    holder.mIcon.setImageResource(R.drawable.ic_garage_open);
                }
                else if (state.equals("opening"))
                {
                    holder.mState.setChecked(true);
                    holder.mStatus.setText(mOpening);
                    holder.mIcon.setImageResource(R.drawable.ic_garage_unknown);
                }
                else if (state.equals("closing"))
                {
                    holder.mState.setChecked(false);
                    holder.mStatus.setText(mClosing);
                    holder.mIcon.setImageResource(R.drawable.ic_garage_unknown);
                }
                else if (state.equals("stopped"))
                {
                    holder.mState.setChecked(false);
                    holder.mStatus.setText(mStopped);
                    holder.mIcon.setImageResource(R.drawable.ic_garage_unknown);
                }
                else
                {
                    // Any state other than the four named values is shown as closed with the
                    // closed icon.
                    holder.mState.setChecked(false);
                    holder.mStatus.setText(mClosed);
                    holder.mIcon.setImageResource(R.drawable.ic_garage_closed);
                }
            }
            else
            {
                // Neither object holds a report yet, so the row shows as refreshing.
                holder.mState.setChecked(false);
                holder.mStatus.setText(mRefreshing);
                holder.mIcon.setImageResource(R.drawable.ic_garage_unknown);
            }
        }
        catch (JSONException e)
        {
            // A parse failure leaves the switch, status and icon as they were, and binding goes on
            // to the timeout and listener steps.
            e.printStackTrace();
        }

        // Reached on the first bind or when the state text changed.
        if (holder.mSetTimeoutRunner != null)
        {
            // Device changed states, clear any outstanding timeout runner
            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);

            holder.mSetTimeoutRunner = null;
        }

        setListeners(holder);

        // Reached only when the state text changed or on the first bind; unchanged rows returned
        // earlier without this check.
        final String errorData = cursor.getString(cursor.getColumnIndex("error_data"));

        verifyNoErrorData(errorData, holder, holder.mStatus);
    }

    @Override
    public BarrierOperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = mInflater.inflate(R.layout.list_item_garage_door, parent, false);

        return new BarrierOperatorViewHolder(view, mListener, mLongListener);
    }

    /**
     * Builds {commandClass: barrierOperator, command: barrierOperatorReport, data: {state: open or
     * closed}} and passes it to the ZWave handler. This is the same report shape the bind code
     * reads from the desired state.
     */
    private void setDesiredState(String deviceId, int nodeId, boolean open)
    {
        final JSONObject wrapper = new JSONObject();
        final JSONObject dataObject = new JSONObject();

        try
        {
            wrapper.put("commandClass", "barrierOperator");
            wrapper.put("command", "barrierOperatorReport");

            dataObject.put("state", open ? "open" : "closed");

            wrapper.put("data", dataObject);

            ZWave.processCompoundDesiredState(mContext, deviceId, nodeId, wrapper);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners(final BarrierOperatorViewHolder holder)
    {
        // Attached after the bind has set the checked state, so only later toggles of the switch
        // reach this listener.
        holder.mState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The desired state is recorded in both demo and live modes, so the next bind
                // shows the target from the desired object.
                setDesiredState(holder.mDeviceId, holder.mNodeId, isChecked);

                holder.mIcon.setImageResource(R.drawable.ic_garage_unknown);

                // Show the transitional status until the device reports its state
                if (isChecked)
                {
                    holder.mStatus.setText(mOpening);
                }
                else
                {
                    holder.mStatus.setText(mClosing);
                }

                // Demo mode updates local demo data instead of sending a request, and arms no
                // timeout.
                if (App.sDemoMode)
                {
                    Demo.updateGarageDoorState(mContext, holder.mNodeId, isChecked);
                }
                else
                {
                    Api.requestHelixZwaveGarageDoorStateChange(holder.mDeviceId, holder.mNodeId, isChecked);

                    if (holder.mSetTimeoutRunner != null)
                    {
                        // Clear any outstanding set timeout runner
                        App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);

                        holder.mSetTimeoutRunner = null;
                    }

                    // The new runner fires after TIMEOUT_PERIOD unless a bind with changed state
                    // text removes it first.
                    holder.mSetTimeoutRunner = new TimeoutRunner(holder, holder.mStatus);
                    App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                }
            }
        });
    }
}
