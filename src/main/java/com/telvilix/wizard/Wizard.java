/*
 * Runs an ordered list of steps: the factory adds steps, the navigation methods move an index and
 * show the step at it, and completion or cancel tears every step down and reports to one listener.
 * Collected JSON lives in a static field, so it is shared by every Wizard instance and cleared by
 * any instance's destroy.
 */
package com.telvilix.wizard;

import com.telvilix.wizard.steps.WizardStep;
import com.telvilix.wizard.steps.WizardStepListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class Wizard implements WizardStepListener
{
  private WizardCompleteListener mListener;
  private final ArrayList<WizardStep> mSteps = new ArrayList<WizardStep>();
  /**
   * -1 means no step is shown yet; the first showNextWizardStep moves it to 0.
   */
  private int mCurrentStepIndex = -1;
  private static JSONObject sJsonData;

  public static JSONObject getJsonData()
  {
    return sJsonData;
  }
  
  public static void setJsonData(JSONObject jsonData)
  {
    sJsonData = jsonData;
  }

  void addWizardStep(WizardStep step)
  {
    if (step == null)
    {
      return;
    }
    step.setWizardStepListener(this);
    mSteps.add(step);
    // The flags are recomputed on every add: after adding A then B, A is first but no longer last,
    // and B is last.
    setFirstAndLast();
  }

  /**
   * Destroys all steps and clears the shared json data
   */
  public void destroy()
  {
    for (WizardStep step : mSteps)
    {
      step.destroyStep();
    }

    sJsonData = null;
  }

  public int getCurrentWizardStepIndex()
  {
    return this.mCurrentStepIndex;
  }

  public int getWizardStepCount()
  {
    return mSteps.size();
  }

  public int getWizardStepIndex(WizardStep step)
  {
    return mSteps.indexOf(step);
  }

  /**
   * Returns true if this wizard has steps defined
   * 
   * @return Whether the wizard has steps defined
   */
  public boolean hasWizardSteps()
  {
    return (mSteps.size() > 0);
  }

  /**
   * Iterates through the steps to set the first and last steps, to navigate around
   * properly.
   */
  private void setFirstAndLast()
  {
    synchronized (mSteps)
    {
      int count = mSteps.size();
      int length = count - 1;
      for (int i = 0; i < count; i++)
      {
        WizardStep step = mSteps.get(i);
        step.setFirstStep(i == 0);
        step.setLastStep(i == length);
      }
    }
  }

  /**
   * Sets the Wizard callbacks
   * 
   * @param listener
   *          The Wizard listener
   */
  public void setWizardCompleteListener(WizardCompleteListener listener)
  {
    this.mListener = listener;
  }

  @Override
  public void wizardComplete()
  {
    if (mListener != null)
    {
      // The data is handed over before cancelWizard runs destroy, which nulls the shared JSON; a
      // completed wizard therefore also ends with a wizardCancelled call to the same listener.
      mListener.wizardComplete(sJsonData);
    }

    cancelWizard();
  }

  @Override
  public void cancelWizard()
  {
    this.mCurrentStepIndex = -1;
    this.destroy();

    if (mListener != null)
    {
      mListener.wizardCancelled();
    }
  }

  @Override
  public void showNextWizardStep()
  {
    mCurrentStepIndex++;
    mSteps.get(mCurrentStepIndex).showStep();
  }

  @Override
  public void showPreviousWizardStep()
  {
    mCurrentStepIndex--;
    // The caller must not step past either end: from index 0 this asks for index -1, and
    // ArrayList.get throws for it.
    mSteps.get(mCurrentStepIndex).showStep();
  }

  public void showWizardStep(int stepIndex)
  {
    this.mCurrentStepIndex = stepIndex;
    mSteps.get(stepIndex).showStep();
  }
}
