package com.telvilix.wizard.steps;

/**
 * Callbacks through which wizard steps move the wizard forward or back, cancel it or finish it.
 */
public interface WizardStepListener {
    /**
     * Steps call these from their dialog buttons, after saving their choice.
     */
    void showNextWizardStep();
    void showPreviousWizardStep();
    void cancelWizard();
    void wizardComplete();
}
