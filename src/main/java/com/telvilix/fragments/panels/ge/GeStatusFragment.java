/*
 * Status screen for this panel type. It shows four indicator lights (armed, ready, bypass, chime)
 * and offers up and down keys that send key presses to the device. processPanelStatus fills the
 * lights from the cursor handed to it by StatusFragment, and the loader with id 0 is started in
 * onViewCreated. The socket connect and disconnect callbacks turn the keys and the light rows on
 * or off together. The view fields are filled in onViewCreated, and every later callback reads
 * them.
 */
package com.telvilix.fragments.panels.ge;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.telvilix.R;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.api.Api;

public class GeStatusFragment extends StatusFragment implements View.OnClickListener {
    private View mButtonDown;
    private View mButtonUp;

    /**
     * Each wrapper is the row that holds one light. Its direct children are enabled or disabled as
     * a group.
     */
    private View mArmedWrapper;
    private View mReadyWrapper;
    private View mBypassWrapper;
    private View mChimeWrapper;

    /**
     * The lights are RadioButtons used only as indicators. processPanelStatus sets their checked
     * state from the cursor.
     */
    private RadioButton mArmed;
    private RadioButton mReady;
    private RadioButton mBypass;
    private RadioButton mChime;

    /**
     * Applies a single connection flag to both keys and to all four light rows, so they are always
     * enabled or disabled together.
     */
    private void configureButton(boolean isConnected) {
        this.mButtonUp.setEnabled(isConnected);
        this.mButtonDown.setEnabled(isConnected);

        configureChildren(this.mArmedWrapper, isConnected);
        configureChildren(this.mReadyWrapper, isConnected);
        configureChildren(this.mBypassWrapper, isConnected);
        configureChildren(this.mChimeWrapper, isConnected);
    }

    /**
     * Only the wrapper's direct children are touched, and the wrapper itself is not. If a wrapper
     * is a plain View rather than a ViewGroup, nothing changes.
     */
    private void configureChildren(View wrapper, boolean isConnected) {
        if (wrapper instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) wrapper).getChildCount(); i++) {
                ((ViewGroup) wrapper).getChildAt(i).setEnabled(isConnected);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the up and down keys are handled here. Any other view that uses this listener is
        // ignored.
        final int id = v.getId();
        if (id == R.id.buttonUp) {
            Api.requestKeyPadSendKeyPress(mDeviceId, "u");
        } else if (id == R.id.buttonDown) {
            Api.requestKeyPadSendKeyPress(mDeviceId, "d");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ge_status, container, false);
    }

    @Override
    protected void onSocketConnected() {
        // The base handlers run before the controls change, so the view is enabled only after
        // StatusFragment has done its own connection work.
        super.onSocketConnected();
        configureButton(true);
    }

    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        configureButton(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mButtonDown = view.findViewById(R.id.buttonDown);
        this.mButtonUp = view.findViewById(R.id.buttonUp);

        this.mButtonDown.setOnClickListener(this);
        this.mButtonUp.setOnClickListener(this);

        this.mArmedWrapper = view.findViewById(R.id.buttonArmedLedWrapper);
        this.mReadyWrapper = view.findViewById(R.id.buttonReadyLedWrapper);
        this.mBypassWrapper = view.findViewById(R.id.buttonBypassLedWrapper);
        this.mChimeWrapper = view.findViewById(R.id.buttonChimeLedWrapper);

        this.mArmed = view.findViewById(R.id.buttonArmedLed);
        this.mReady = view.findViewById(R.id.buttonReadyLed);
        this.mBypass = view.findViewById(R.id.buttonBypassLed);
        this.mChime = view.findViewById(R.id.buttonChimeLed);

        // Passing this as the callbacks means StatusFragment must take care of loader 0, and its
        // results reach processPanelStatus.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(Cursor cursor) {
        // Each light is checked only when its column holds exactly 1. A value of 0, 2 or anything
        // else leaves it unchecked.
        super.processPanelStatus(cursor);

        boolean value = cursor.getInt(cursor.getColumnIndex("led_armed")) == 1;
        this.mArmed.setChecked(value);

        value = cursor.getInt(cursor.getColumnIndex("led_ready")) == 1;
        this.mReady.setChecked(value);

        value = cursor.getInt(cursor.getColumnIndex("led_bypass")) == 1;
        this.mBypass.setChecked(value);

        value = cursor.getInt(cursor.getColumnIndex("led_chime")) == 1;
        this.mChime.setChecked(value);
    }
}
