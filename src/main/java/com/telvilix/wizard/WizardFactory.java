/*
 * Builds a Wizard for one scene trigger or action by mapping the member's value type to an ordered
 * run of steps. getWizardSteps is the entry point: it creates the wizard, puts a fresh empty JSON
 * object into the static data slot that all wizards share, and then lets buildSteps append steps
 * in the order they will be shown. Z-Wave node members also pass through getZwaveDeviceType, which
 * turns the specific trigger or action into a device type list for the picker. Value types that
 * are not supported show a toast and leave the wizard with no steps.
 */
package com.telvilix.wizard;

import android.content.Context;
import android.widget.Toast;

import com.telvilix.network.api.enums.SceneAction;
import com.telvilix.network.api.enums.SceneMember;
import com.telvilix.network.api.enums.SceneMemberValueType;
import com.telvilix.network.api.enums.SceneTrigger;
import com.telvilix.network.api.enums.ZoneDeviceType;
import com.telvilix.wizard.steps.AlarmTypePickerStep;
import com.telvilix.wizard.steps.ArmingLevelPickerStep;
import com.telvilix.wizard.steps.ArmingOptionsPickerStep;
import com.telvilix.wizard.steps.BatteryLevelSettingStep;
import com.telvilix.wizard.steps.DatePickerStep;
import com.telvilix.wizard.steps.KeyFobButtonPickerStep;
import com.telvilix.wizard.steps.KeyFobPickerStep;
import com.telvilix.wizard.steps.MobDevButtonPickerStep;
import com.telvilix.wizard.steps.MobileDevicePickerStep;
import com.telvilix.wizard.steps.MomentaryStatePickerStep;
import com.telvilix.wizard.steps.MonthDayPickerStep;
import com.telvilix.wizard.steps.PinPadPickerStep;
import com.telvilix.wizard.steps.RestoreIdStep;
import com.telvilix.wizard.steps.SoundTypePickerStep;
import com.telvilix.wizard.steps.SunriseSunsetOffsetPickerStep;
import com.telvilix.wizard.steps.SwitchSettingStep;
import com.telvilix.wizard.steps.TemperatureSettingStep;
import com.telvilix.wizard.steps.ThermostatFanModePickerStep;
import com.telvilix.wizard.steps.ThermostatModePickerStep;
import com.telvilix.wizard.steps.TimeOffsetPickerStep;
import com.telvilix.wizard.steps.TimePickerStep;
import com.telvilix.wizard.steps.UserPickerStep;
import com.telvilix.wizard.steps.WeekdayPickerStep;
import com.telvilix.wizard.steps.ZonePickerStep;
import com.telvilix.wizard.steps.ZwaveDevicePickerStep;

import org.json.JSONObject;

public class WizardFactory
{
  /**
   * Steps are appended in display order, and addWizardStep recomputes the first and last flags
   * after each one. A member whose value type is null gets no steps, and the wizard comes back
   * empty.
   */
  private static void buildSteps(Context context, String existingSceneId, SceneMember member, Wizard wizard)
  {
    SceneMemberValueType valueType = member.getSceneMemberValueType();
    if (valueType == null)
    {
      return;
    }

    // Only the Z-Wave device picker steps receive this flag; none of the other steps built here
    // take it.
    boolean isTrigger = (member instanceof SceneTrigger);

    // There is no default branch, so any value type without a case adds nothing and shows no
    // toast.
    switch (valueType)
    {
      case ACCESS_CODE:
        wizard.addWizardStep(new UserPickerStep(context, existingSceneId));
        break;

      case ALARM_TYPE:
        wizard.addWizardStep(new AlarmTypePickerStep(context));
        break;

      case ARM_LEVEL:
        // Two steps, in this order: the arming level is picked before the arming options.
        wizard.addWizardStep(new ArmingLevelPickerStep(context));
        wizard.addWizardStep(new ArmingOptionsPickerStep(context));
        break;

      case AUDIO_PATTERN:
        // Unsupported types only show a toast; the wizard keeps zero steps, so hasWizardSteps
        // returns false for it.
        notImplemented(context);
        break;

      case AUDIO_VOLUME:
        notImplemented(context);
        break;

      case CAMERA_NUMBER:
        notImplemented(context);
        break;

      case KEYFOB:
        wizard.addWizardStep(new KeyFobPickerStep(context, existingSceneId));
        wizard.addWizardStep(new KeyFobButtonPickerStep(context));
        break;

      case PINGER_NUMBER:
        notImplemented(context);
        break;

      case SOUND_TYPE:
        wizard.addWizardStep(new SoundTypePickerStep(context));
        break;

      // TIME and TIME_DAILY build the same single time picker step.
      case TIME:
        wizard.addWizardStep(new TimePickerStep(context, existingSceneId));
        break;

      case TIME_DAILY:
        wizard.addWizardStep(new TimePickerStep(context, existingSceneId));
        break;

      case TIME_INTERVAL:
        notImplemented(context);
        break;

      case TIME_MONTHLY:
        // Each scheduled type puts its date-part picker first and the time picker second, so the
        // time picker is always the last step: here the month day is index 0 and the time is index
        // 1.
        wizard.addWizardStep(new MonthDayPickerStep(context, existingSceneId));
        wizard.addWizardStep(new TimePickerStep(context, existingSceneId));
        break;

      case TIME_WEEKLY:
        wizard.addWizardStep(new WeekdayPickerStep(context));
        wizard.addWizardStep(new TimePickerStep(context, existingSceneId));
        break;

      case TIME_YEARLY:
        wizard.addWizardStep(new DatePickerStep(context, existingSceneId));
        wizard.addWizardStep(new TimePickerStep(context, existingSceneId));
        break;

      case TIME_SUNRISE:
      case TIME_SUNSET:
        // Sunrise and sunset get the same two steps; nothing added here tells the two apart.
        wizard.addWizardStep(new SunriseSunsetOffsetPickerStep(context));
        wizard.addWizardStep(new TimeOffsetPickerStep(context));
        break;

      case HELIPAD:
        // HELIPAD and HELITOUCH use the same picker with a different string argument, but only
        // HELIPAD adds the button picker, so HELITOUCH has a single step.
        wizard.addWizardStep(new MobileDevicePickerStep(context, existingSceneId, "helipad"));
        wizard.addWizardStep(new MobDevButtonPickerStep(context));
        break;

      case HELITOUCH:
        wizard.addWizardStep(new MobileDevicePickerStep(context, existingSceneId, "helitouch"));
        break;

      case PINPAD:
        // PINPAD reuses the same button picker step that HELIPAD adds after its device picker.
        wizard.addWizardStep(new PinPadPickerStep(context, existingSceneId));
        wizard.addWizardStep(new MobDevButtonPickerStep(context));
        break;

      case ZONE_INACTIVE:
        // The nine types here are the five from ZONE_OPEN_CLOSE plus the four from ZONE_MOTION,
        // followed by a time offset step; keep the three lists in step if a zone type is added.
        wizard.addWizardStep(new ZonePickerStep(context, existingSceneId, new String[]{
          ZoneDeviceType.MICRO.getValueString(), ZoneDeviceType.DWS.getValueString(), ZoneDeviceType.EIGHT_ZONE
            .getValueString(), ZoneDeviceType.PIR.getValueString(), ZoneDeviceType.OPTEX_360_PIR.getValueString(),
          ZoneDeviceType.OUTDOOR_PIR.getValueString(), ZoneDeviceType.INDOOR_PIR.getValueString(), ZoneDeviceType.GLASS_BREAK
            .getValueString(), ZoneDeviceType.TILT.getValueString()}));
        wizard.addWizardStep(new TimeOffsetPickerStep(context));
        break;

      case ZONE_NUMBER:
        // This is the only zone case that passes null instead of a type list.
        wizard.addWizardStep(new ZonePickerStep(context, existingSceneId, null));
        break;

      case ZONE_MOTION:
        wizard.addWizardStep(new ZonePickerStep(context, existingSceneId, new String[]{
          ZoneDeviceType.PIR.getValueString(), ZoneDeviceType.OPTEX_360_PIR.getValueString(),
          ZoneDeviceType.INDOOR_PIR.getValueString(), ZoneDeviceType.OUTDOOR_PIR.getValueString()}));
        break;

      case ZONE_OPEN_CLOSE:
        wizard.addWizardStep(new ZonePickerStep(context, existingSceneId, new String[]{
          ZoneDeviceType.MICRO.getValueString(), ZoneDeviceType.DWS.getValueString(), ZoneDeviceType.EIGHT_ZONE
            .getValueString(), ZoneDeviceType.GLASS_BREAK.getValueString(), ZoneDeviceType.TILT.getValueString()}));
        break;

      case ZONE_TEMP:
        // The same setting step class serves temperature and humidity, chosen by the string key;
        // ZONE_HUMID narrows its picker to the TEMPERATURE type alone.
        wizard.addWizardStep(new ZonePickerStep(context, existingSceneId, new String[]{
          ZoneDeviceType.TEMPERATURE.getValueString(), ZoneDeviceType.FLOOD_SENSOR.getValueString(),
          ZoneDeviceType.HOME_DISASTER.getValueString()}));
        wizard.addWizardStep(new TemperatureSettingStep(context, "temperature"));
        break;

      case ZONE_HUMID:
        wizard.addWizardStep(new ZonePickerStep(context, existingSceneId, new String[]{ZoneDeviceType.TEMPERATURE
          .getValueString()}));
        wizard.addWizardStep(new TemperatureSettingStep(context, "humidity"));
        break;

      case ZW_ALARM:
        notImplemented(context);
        break;

      case ZW_BATT_LO:
        // This local is declared inside the ZW_BATT_LO case but stays in scope for the later cases
        // of the same switch, which is why ZW_HUMID and ZW_TEMP assign to it rather than declare
        // it again.
        ZwaveDevicePickerStep step = new ZwaveDevicePickerStep(context, existingSceneId, null, isTrigger);
        // With a null type list, the filter string set here is the only criterion this code gives
        // the picker for battery-reporting devices.
        step.setAdditionalFilter("command_data LIKE '%battery%'");
        wizard.addWizardStep(step);
        wizard.addWizardStep(new BatteryLevelSettingStep(context));
        break;

      case ZW_HUMID:
        step = new ZwaveDevicePickerStep(context, existingSceneId, null, isTrigger);
        // ZW_HUMID and ZW_TEMP use the same filter text; they differ only in the key given to the
        // setting step that follows.
        step.setAdditionalFilter("command_data LIKE '%sensorMultilevel%' AND command_data NOT LIKE '%meter%'");
        wizard.addWizardStep(step);
        wizard.addWizardStep(new TemperatureSettingStep(context, "humidity"));
        break;

      case ZW_TEMP:
        step = new ZwaveDevicePickerStep(context, existingSceneId, null, isTrigger);
        step.setAdditionalFilter("command_data LIKE '%sensorMultilevel%' AND command_data NOT LIKE '%meter%'");
        wizard.addWizardStep(step);
        wizard.addWizardStep(new TemperatureSettingStep(context, "temperature"));
        break;

      case ZW_SW_LVL:
        // ZW_SW_LVL_TIMED builds the same two steps as ZW_SW_LVL and appends a time offset step as
        // a third.
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"switchMulti"},
          isTrigger));
        wizard.addWizardStep(new SwitchSettingStep(context));
        break;

      case ZW_SW_LVL_TIMED:
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"switchMulti"},
          isTrigger));
        wizard.addWizardStep(new SwitchSettingStep(context));
        wizard.addWizardStep(new TimeOffsetPickerStep(context));
        break;

      case ZW_SW_ON_OFF_TIMED:
        // The timed on/off case picks from the "switch" type, not "switchMulti", and has no level
        // step.
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"switch"}, isTrigger));
        wizard.addWizardStep(new TimeOffsetPickerStep(context));
        break;

      case ZW_SWITCH_MOM:
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"switchBinary"},
          isTrigger));
        wizard.addWizardStep(new MomentaryStatePickerStep(context));
        break;

      case ZW_TSTAT_RESTORE:
        // The restore case has no device picker at all; its single step runs in GETTER mode, while
        // the setback case ends with the same step in SETTER mode.
        wizard.addWizardStep(new RestoreIdStep(context, existingSceneId, RestoreIdStep.Mode.GETTER));
        break;

      case ZW_TSTAT_SETBACK:
        // Setback builds eight steps: the thermostat picker, three cool settings, three heat
        // settings and the restore step, so the picker is flagged first and the restore step last.
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"thermostat"}, isTrigger));
        wizard.addWizardStep(new TemperatureSettingStep(context, "coolOffset"));
        wizard.addWizardStep(new TemperatureSettingStep(context, "coolMinimum"));
        wizard.addWizardStep(new TemperatureSettingStep(context, "coolMaximum"));

        wizard.addWizardStep(new TemperatureSettingStep(context, "heatOffset"));
        wizard.addWizardStep(new TemperatureSettingStep(context, "heatMinimum"));
        wizard.addWizardStep(new TemperatureSettingStep(context, "heatMaximum"));
        wizard.addWizardStep(new RestoreIdStep(context, existingSceneId, RestoreIdStep.Mode.SETTER));
        break;

      case ZW_TSTAT_MODE:
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"thermostat"}, isTrigger));
        // The mode and fan mode pickers also receive the scene id, unlike the setting steps in the
        // setback case.
        wizard.addWizardStep(new ThermostatModePickerStep(context, existingSceneId));
        break;

      case ZW_TSTAT_FAN_MODE:
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, new String[]{"thermostat"}, isTrigger));
        wizard.addWizardStep(new ThermostatFanModePickerStep(context, existingSceneId));
        break;

      case ZW_SCENE_ACTIVATE:
        notImplemented(context);
        break;

      case ZW_NODE_ID:
        // The type list comes from the member itself rather than its value type, and is null for
        // any member getZwaveDeviceType does not list.
        String[] deviceTypes = getZwaveDeviceType(member);
        wizard.addWizardStep(new ZwaveDevicePickerStep(context, existingSceneId, deviceTypes, isTrigger));
        break;
    }
  }

  /**
   * A convenience wrapper for the notImplemented code.
   * 
   * @param context
   */
  private static void notImplemented(Context context)
  {
    // Shows a long toast and returns, so the calling case simply falls to its break with no step
    // added.
    Toast.makeText(context, "Not implemented yet", Toast.LENGTH_LONG).show();
  }

  public static Wizard getWizardSteps(Context context, String existingSceneId, SceneMember member)
  {
    // Each public call starts from a new empty JSON object, replacing whatever data an earlier
    // wizard left in the shared static slot.
    return getWizardSteps(context, existingSceneId, member, new JSONObject());
  }

  private static Wizard getWizardSteps(Context context, String existingSceneId, SceneMember member, JSONObject jsonData)
  {
    Wizard wizard = new Wizard();
    // The data is set before the steps are built, and it is static: the most recently built
    // wizard's data is what every instance sees, and destroy on any of them clears it.
    Wizard.setJsonData(jsonData);
    buildSteps(context, existingSceneId, member, wizard);
    return wizard;
  }

  private static String[] getZwaveDeviceType(SceneMember member)
  {
    // A member that is not a SceneTrigger is cast to SceneAction, so any other kind of member
    // makes the cast throw. Both branches map the same constant names to the same lists, for
    // example ZW_LOCK_UNLOCK gives {"lock"}, and any constant not listed leaves the result null.
    boolean isTrigger = (member instanceof SceneTrigger);
    String[] deviceType = null;
    if (isTrigger)
    {
      switch ((SceneTrigger) member)
      {
        case ZW_SWITCH_ON:
        case ZW_SWITCH_OFF:
        case ZW_SWITCH_TOGGLE:
          deviceType = new String[]{"switch"};
          break;

        case ZW_LOCK_LOCK:
        case ZW_LOCK_UNLOCK:
          deviceType = new String[]{"lock"};
          break;

        case ZW_BARRIER_OPEN:
        case ZW_BARRIER_CLOSE:
          deviceType = new String[]{"barrier"};
          break;
      }
    }
    else
    {
      switch ((SceneAction) member)
      {
        case ZW_SWITCH_ON:
        case ZW_SWITCH_OFF:
        case ZW_SWITCH_TOGGLE:
          deviceType = new String[]{"switch"};
          break;

        case ZW_LOCK_LOCK:
        case ZW_LOCK_UNLOCK:
          deviceType = new String[]{"lock"};
          break;

        case ZW_BARRIER_OPEN:
        case ZW_BARRIER_CLOSE:
          deviceType = new String[]{"barrier"};
          break;
      }
    }

    return deviceType;
  }
}
