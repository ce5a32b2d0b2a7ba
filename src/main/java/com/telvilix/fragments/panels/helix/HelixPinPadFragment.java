/*
 * PIN entry screen for disarming this panel type. Digits build up in the inherited mUserPin field,
 * Clear empties it, and Send is enabled only for 4 to 10 digits. On Send, the disarm right of the
 * shared HelixPanelFragment.sHelixUser is checked first, and then any listener is told. In demo
 * mode, the PIN is compared with the stored one. Otherwise it goes to
 * Api.requestHelixDisarmWithPin.
 */
package com.telvilix.fragments.panels.helix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.api.Api;
import com.telvilix.util.Demo;

public class HelixPinPadFragment extends PinPadFragment {
    private View mButtonClear;
    private View mButtonSend;

    /**
     * Optional hook that is told right before a disarm is attempted. It is null-checked, so
     * leaving it unset is allowed.
     */
    protected OnSendButtonClickListener mListener;

    protected interface OnSendButtonClickListener {
        void onSendButtonClicked();
    }

    @Override
    public void configureButtons(boolean isConnected) {
        super.configureButtons(isConnected);
        this.mButtonClear.setEnabled(isConnected);
        // The length check counts digits, including both ends. For example, 3 digits keep Send
        // disabled, 4 or 10 enable it, and 11 disable it again.
        this.mButtonSend.setEnabled(isConnected && mUserPin.length() >= 4 && mUserPin.length() <= 10);
    }

    @Override
    public void onClick(View v) {
        // Unlike the other keypad, digits here are only collected locally. Nothing reaches the
        // device until Send.
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.button0) {
            this.mUserPin.append("0");
        } else if (id == R.id.button1) {
            this.mUserPin.append("1");
        } else if (id == R.id.button2) {
            this.mUserPin.append("2");
        } else if (id == R.id.button3) {
            this.mUserPin.append("3");
        } else if (id == R.id.button4) {
            this.mUserPin.append("4");
        } else if (id == R.id.button5) {
            this.mUserPin.append("5");
        } else if (id == R.id.button6) {
            this.mUserPin.append("6");
        } else if (id == R.id.button7) {
            this.mUserPin.append("7");
        } else if (id == R.id.button8) {
            this.mUserPin.append("8");
        } else if (id == R.id.button9) {
            this.mUserPin.append("9");
        } else if (id == R.id.buttonClear) {
            this.mUserPin.setText(null);
        } else if (id == R.id.buttonSend) {
            // Without the disarm right, a dialog is shown and the method returns early. The typed
            // PIN stays, and the Send state is not re-evaluated.
            if (!HelixPanelFragment.sHelixUser.getPermissions().canDisarm()) {
                showNoPermission(R.string.dialog_permission_denied_disarm_msg);
                return;
            }

            if (mListener != null) {
                mListener.onSendButtonClicked();
            }

            // The PIN is copied before the field is cleared, so the typed value is what gets
            // checked or sent.
            final String pin = mUserPin.getText().toString();
            mUserPin.setText(null);

            if (App.sDemoMode) {
                // In demo mode, a wrong PIN is reported through a local broadcast carrying the
                // device id. A match sets the demo arming level to 1 through the content resolver.
                if (!pin.equals(HelixPanelFragment.sHelixUser.getUserPIN())) {
                    final Intent intent = new Intent("com.telvilix.INVALID_ACCESS_CODE");
                    intent.putExtra("device_id", mDeviceId);

                    mBroadcastMan.sendBroadcast(intent);
                } else {
                    Demo.setArmingLevel(getActivity().getContentResolver(), 1);
                }
            } else {
                Api.requestHelixDisarmWithPin(mDeviceId, pin);
            }
        }

        // Re-checked after every click from the length alone. After a Send the field is empty, so
        // Send ends up disabled.
        this.mButtonSend.setEnabled(mUserPin.length() >= 4 && mUserPin.length() <= 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helix_pin_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clear and Send exist only in this layout, so they are looked up and wired here after the
        // base class sets up the shared keys.
        this.mButtonClear = view.findViewById(R.id.buttonClear);
        this.mButtonSend = view.findViewById(R.id.buttonSend);

        this.mButtonClear.setOnClickListener(this);
        this.mButtonSend.setOnClickListener(this);
    }

    private void showNoPermission(int resId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user must press OK. The null listener means OK simply closes the
        // dialog.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_permission_denied_title);
        builder.setMessage(resId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
