package org.synorel.iset.audio;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.synorel.util.os.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AudioMixerChooser explores all available record and playback mixers and if
 * there are multiple devices available, it prompt the preference window allowing user
 * to choose recording and playback devices.
 */
public class AudioMixerChooser {
  private static final Logger LOG = LoggerFactory.getLogger(AudioMixerChooser.class);

  // Parent component of the dialogs.
  Component parentComponent = null;

  // AudioMixerFinder and its mixers find.
  AudioMixerFinder mixerFinder = null;

  // This value indicates that more than 1 microphone or speaker devices are
  // available.
  boolean multipleDevicesFound = false;

  // Whether the device chooser window should be displayed.
  boolean displayChooseDevices = true;

  /**
   * Constructor.
   * 
   * @param parentComponent
   *         Parent Component.
   */
  public AudioMixerChooser(Component parentComponent) {
    this.parentComponent = parentComponent;
    // Construction scans the mixers once. multipleDevicesFound is decided then, and
    // doMixerPreferenceSelection does not recompute it.
    this.mixerFinder = new AudioMixerFinder();

    // Explore all available speaker devices.
    exploreMixers();
  }

  /**
   * Find all available mixers and decide whether we should allow user choose speaker/microphone devices.
   */
  public void exploreMixers() {
	// Find all available mixers.
	try 
	{
		// There is no catch here. An exception from the search propagates, while the finally block
		// still closes every mixer found.
		mixerFinder.findAllMixers();
	
		// Log all mixers.
		mixerFinder.logAllMixers();
		
		// Are multiple devices found.
		// See if List size are greater than 1
		if (mixerFinder.getListRecordMixers().size() > 1 || mixerFinder.getListPlayMixers().size() > 1) 
		{
			// The flag is only ever set to true, so a later scan that finds fewer mixers does not
			// clear it.
			multipleDevicesFound = true;
		}
	}
	finally
	{
		// Close all found mixers.
		mixerFinder.closeAllMixers();
	}
  }

  /**
   * Returns boolean value indicating if multiple devices found.
   * 
   * @return boolean value indicating if multiple devices found
   */
  public boolean isMultipleDevicesFound() {
    return multipleDevicesFound;
  }

  /**
   * Returns boolean value indicating whether to display choose devices window.
   * 
   * @return boolean value indicating whether to display choose devices window
   */
  public boolean isDisplayChooseDevices() {
    return displayChooseDevices;
  }

  /**
   * Sets preference value for display choose device window.
   * 
   * @param displayChooseDevices
   *         boolean value for the preference
   */
  public void setDisplayChooseDevices(boolean displayChooseDevices) {
    this.displayChooseDevices = displayChooseDevices;
  }

  /**
   * Display popup window showing the available speaker and micrphone devices.
   */
  public void doMixerPreferenceSelection() {
    // Find all available mixers and do mixer selection according to
    // previous preferences and user's choice.
	try 
	{
		mixerFinder.findAllMixers();

	    // Log all mixers.
	    mixerFinder.logAllMixers();

	    MixerSelectionPane preferencePane = new MixerSelectionPane(mixerFinder);

	    // Display only if multiple record/playback devices found and user wanted to see it
	    if (multipleDevicesFound) 
	    {
	      // The window appears only when either list has more than one mixer,
	      // Platform.isVistaOrNewer() returns true, and displayChooseDevices is set.
	      if (Platform.isVistaOrNewer()) 
	      {
	        if (displayChooseDevices) 
	        {
	          preferencePane.displayWindow();
	        } 
	        else 
	        {
	          LOG.info("Choose Devices Window Suppressed('Choose Devices check box unchecked')");
	        }
	      } 
	      else 
	      {
	        LOG.info("Choose Devices Window Suppressed('OS not Vista or above')");
	      }
	    } 
	    else 
	    {
	      LOG.info("Choose Devices Window Suppressed('Multiple devices not found')");
	    }
	}
	finally
	{
	    // Close all found mixers.
	    mixerFinder.closeAllMixers();
	}
  }

  /**
   * MixerSelectionPane displays the list of recording and playback devices
   */
  public class MixerSelectionPane {
    // MixerFinder.
    private AudioMixerFinder mixerFinder = null;

    /**
     * Constructor.
     * 
     * @param mixerFinder
     */
    public MixerSelectionPane(AudioMixerFinder mixerFinder) {
      this.mixerFinder = mixerFinder;
    }

    /**
     * Inserts recording and playback devices
     * 
     * @param comboBox
     *         object
     * @param list
     *         of MixerDetails
     */
    public void populateMixer(JComboBox comboBox, ArrayList<AudioMixerFinder.MixerDetails> list) {
      for (AudioMixerFinder.MixerDetails mixerDetails : list) {
        // Items are the Mixer.Info strings, and these same strings are what OK passes to
        // setSelectedRecordMixer and setSelectedPlayMixer.
        comboBox.addItem(mixerDetails.getMixerInfo().toString());
      }
    }

    /**
     * Creates a popup window to select the recording and playback mixers
     */
    public void displayWindow() {
      if (mixerFinder != null) {
        JComboBox recordMixerComboBox = new JComboBox();
        populateMixer(recordMixerComboBox, mixerFinder.getListRecordMixers());

        JComboBox playMixerComboBox = new JComboBox();
        populateMixer(playMixerComboBox, mixerFinder.getListPlayMixers());

        JTextPane infoTextPane = new JTextPane();
        String infoText = "Note: When multiple Record/Playback devices are found, please set the correct device \r\n"
                + "as the default device by clicking on Control Panel's Sound icon";

        infoTextPane.setText(infoText);
        infoTextPane.setEditable(false);
        infoTextPane.setBackground(Color.black);
        infoTextPane.setForeground(Color.green);

        // Get mixer preferences.
        String microphoneName = AudioMixerFinder.getSourceMicrophoneMixerPreference();
        String speakerName = AudioMixerFinder.getTargetSpeakerMixerPreference();
        mixerFinder.setSelectedRecordMixer(microphoneName);
        mixerFinder.setSelectedPlayMixer(speakerName);

        // Set default mixer selection.
        recordMixerComboBox.setSelectedItem(mixerFinder.getSelectedRecordMixer());
        // On an uneditable JComboBox, setSelectedItem ignores a value that is not one of its
        // items. A preference naming a missing mixer therefore leaves the first item selected.
        playMixerComboBox.setSelectedItem(mixerFinder.getSelectedPlayMixer());
        ArrayList msg = new ArrayList();

        // A combo box is shown only when its list holds more than one mixer, but both are read on
        // OK. A hidden one supplies its preselected item, or null when its list is empty.
        if (mixerFinder.getListRecordMixers().size() > 1) {
          msg.add("Select recording mixer for default input device:");
          msg.add(recordMixerComboBox);
        }
        if (mixerFinder.getListPlayMixers().size() > 1) {
          msg.add(Box.createVerticalStrut(5));
          msg.add("Select playback mixer for default output device:");
          msg.add(playMixerComboBox);
        }
        msg.add(Box.createVerticalStrut(5));
        msg.add(infoTextPane);

        // JOptionPane lays out the array one element per row: strings as labels and components as
        // themselves.
        int result = JOptionPane.showConfirmDialog(parentComponent, msg.toArray(), "Select Record & Playback Mixers", JOptionPane.OK_CANCEL_OPTION);

        // Cancel and closing the dialog both leave the preferences unchanged.
        if (result == JOptionPane.OK_OPTION) {
          String strSelectedRecordMixer = (String) recordMixerComboBox.getSelectedItem();
          String strSelectedPlayMixer = (String) playMixerComboBox.getSelectedItem();
          mixerFinder.setSelectedRecordMixer(strSelectedRecordMixer);
          mixerFinder.setSelectedPlayMixer(strSelectedPlayMixer);

          // Set mixers to preferences.
          setMixersInPreferences(mixerFinder);
        } else {
          JOptionPane.showMessageDialog(parentComponent, "You have to select one record and playback mixer for successful audio test");
        }
      } else {
        JOptionPane.showMessageDialog(parentComponent, "No audio mixers found");
      }
    } // displayWindow().
  } // class MixerSelectionPane.

  /**
   * Save mixer selection to preferences
   * 
   * @param mixerFinder
   *         object that contains information about mixers
   */
  public void setMixersInPreferences(AudioMixerFinder mixerFinder) {
    // Writes the finder's current selection. findPortMixersUsingPreference reads these names back
    // on its next search.
    AudioMixerFinder.setSourceMicrophoneMixerPreference(mixerFinder.getSelectedRecordMixer());
    AudioMixerFinder.setTargetSpeakerMixerPreference(mixerFinder.getSelectedPlayMixer());
  }

  /**
   * Entry point; does nothing.
   * 
   * @param args
   *         String input values-Not used
   */
  public static void main(String args[]) {
  }
}
