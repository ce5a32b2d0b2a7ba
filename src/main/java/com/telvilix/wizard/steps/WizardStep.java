package com.telvilix.wizard.steps;

import android.content.Context;

/**
 * Base for wizard dialog steps. The first and last flags decide whether a Previous button appears
 * and whether the positive button reads Next or Finish.
 */
public abstract class WizardStep {

    Context mContext;
    WizardStepListener mListener;
    boolean mIsFirstStep;
    boolean mIsLastStep;

    WizardStep() {
    }

    WizardStep(Context context) {
        mContext = context;
    }

    /**
     * Cleans up any resources that were allocated in showStep().
     */
    public abstract void destroyStep();

    /**
     * Shows this step. All necessary resources for this step will be allocated within this method.
     */
    public abstract void showStep();

    /**
     * Saves the selected item from this step in the wizard's JSON data.
     */
    void updateJsonData() {
    }

    /**
     * These flags are read only while the dialog is built, so set them before showStep().
     */
    public void setFirstStep(boolean isFirstStep) {
        mIsFirstStep = isFirstStep;
    }

    public void setLastStep(boolean isLastStep) {
        mIsLastStep = isLastStep;
    }

    /**
     * Sets the listener for step interactions.
     *
     * @param listener The listener which will take information about the user's interactions with
     *                 the step.
     */
    public void setWizardStepListener(WizardStepListener listener) {
        mListener = listener;
    }

}
