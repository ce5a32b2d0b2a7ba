package com.telvilix.wizard;

import org.json.JSONObject;

/**
 * wizardCancelled is also called right after every wizardComplete.
 */
public abstract interface WizardCompleteListener
{
  /**
   * Called when the wizard information is cancelled
   */
  public abstract void wizardCancelled();

  /**
   * Called when the wizard completes
   * 
   * @param jsonData
   */
  public abstract void wizardComplete(JSONObject jsonData);
}
