/*
 * Keypad screen for this panel type. Each digit, and each of the six function keys wired up here,
 * is sent at once to the device as a single key press through Api.requestKeyPadSendKeyPress. Digit
 * presses also echo into the inherited mUserPin field, while Stay, Exit, star and pound clear it
 * first. configureButtons enables or disables the extra keys together with the base keypad
 * according to the connection state. onViewCreated must run before configureButtons or onClick,
 * because it is what fills the button fields.
 */
package com.telvilix.fragments.panels.ge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.api.Api;

public class GePinPadFragment extends PinPadFragment {
    /**
     * The six keys held here exist only in this panel's layout. They stay null until onViewCreated
     * looks them up.
     */
    private View mButtonBypass;
    private View mButtonChime;
    private View mButtonExit;
    private View mButtonStay;
    private View mButtonStar;
    private View mButtonPound;

    @Override
    public void configureButtons(boolean isConnected) {
        // The base class is called first so that its own keys follow the same connection state as
        // the extra keys set below.
        super.configureButtons(isConnected);
        mButtonBypass.setEnabled(isConnected);
        mButtonChime.setEnabled(isConnected);
        mButtonExit.setEnabled(isConnected);
        mButtonStay.setEnabled(isConnected);
        mButtonStar.setEnabled(isConnected);
        mButtonPound.setEnabled(isConnected);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before the branches below, so any shared handling in the base class
        // comes first for every key.
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.buttonStay) {
            // The field is cleared before the key is sent, so the typed digits do not stay on
            // screen once this command key ends the entry.
            this.mUserPin.setText(null);
            Api.requestKeyPadSendKeyPress(mDeviceId, "s");
        } else if (id == R.id.buttonBypass) {
            // Bypass and Chime send their key without touching mUserPin, so digits already typed
            // stay on screen.
            Api.requestKeyPadSendKeyPress(mDeviceId, "b");
        } else if (id == R.id.buttonExit) {
            this.mUserPin.setText(null);
            Api.requestKeyPadSendKeyPress(mDeviceId, "e");
        } else if (id == R.id.buttonChime) {
            Api.requestKeyPadSendKeyPress(mDeviceId, "c");
        } else if (id == R.id.button0) {
            // Every digit is both echoed and sent at once, so the device gets the code one key at
            // a time rather than as a finished PIN. For example, pressing 1 then 2 shows "12" and
            // sends "1" and then "2".
            this.mUserPin.append("0");
            Api.requestKeyPadSendKeyPress(mDeviceId, "0");
        } else if (id == R.id.button1) {
            this.mUserPin.append("1");
            Api.requestKeyPadSendKeyPress(mDeviceId, "1");
        } else if (id == R.id.button2) {
            this.mUserPin.append("2");
            Api.requestKeyPadSendKeyPress(mDeviceId, "2");
        } else if (id == R.id.button3) {
            this.mUserPin.append("3");
            Api.requestKeyPadSendKeyPress(mDeviceId, "3");
        } else if (id == R.id.button4) {
            this.mUserPin.append("4");
            Api.requestKeyPadSendKeyPress(mDeviceId, "4");
        } else if (id == R.id.button5) {
            this.mUserPin.append("5");
            Api.requestKeyPadSendKeyPress(mDeviceId, "5");
        } else if (id == R.id.button6) {
            this.mUserPin.append("6");
            Api.requestKeyPadSendKeyPress(mDeviceId, "6");
        } else if (id == R.id.button7) {
            this.mUserPin.append("7");
            Api.requestKeyPadSendKeyPress(mDeviceId, "7");
        } else if (id == R.id.button8) {
            this.mUserPin.append("8");
            Api.requestKeyPadSendKeyPress(mDeviceId, "8");
        } else if (id == R.id.button9) {
            this.mUserPin.append("9");
            Api.requestKeyPadSendKeyPress(mDeviceId, "9");
        } else if (id == R.id.buttonStar) {
            this.mUserPin.setText(null);
            Api.requestKeyPadSendKeyPress(mDeviceId, "*");
        } else if (id == R.id.buttonPound) {
            this.mUserPin.setText(null);
            Api.requestKeyPadSendKeyPress(mDeviceId, "#");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ge_pin_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mButtonBypass = view.findViewById(R.id.buttonBypass);
        this.mButtonChime = view.findViewById(R.id.buttonChime);
        this.mButtonExit = view.findViewById(R.id.buttonExit);
        this.mButtonStay = view.findViewById(R.id.buttonStay);
        this.mButtonStar = view.findViewById(R.id.buttonStar);
        this.mButtonPound = view.findViewById(R.id.buttonPound);

        // The same listener, this fragment, serves all six keys, and onClick tells them apart by
        // view id.
        this.mButtonBypass.setOnClickListener(this);
        this.mButtonChime.setOnClickListener(this);
        this.mButtonExit.setOnClickListener(this);
        this.mButtonStay.setOnClickListener(this);
        this.mButtonStar.setOnClickListener(this);
        this.mButtonPound.setOnClickListener(this);

        // Starts each new view with an empty field, whatever text the base class may have
        // restored.
        this.mUserPin.setText(null);
    }
}
