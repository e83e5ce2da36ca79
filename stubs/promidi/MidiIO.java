// Stand-in for the promidi library on javax.sound.midi: reaches the MIDI outputs.
package promidi;

import java.util.ArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

import processing.core.PApplet;

public class MidiIO {

	static MidiIO instance;

	public static MidiIO getInstance(PApplet theParent) {
		if (instance == null) instance = new MidiIO();
		return instance;
	}

	/**
	 * Output number first, among the javax.sound.midi devices that take messages, sequencers left
	 * out, in the order MidiSystem lists them; then the channel, 0 to 15.
	 */
	public MidiOut getMidiOut(int theOutput, int theChannel) {
		try {
			ArrayList<MidiDevice> outputs = new ArrayList<MidiDevice>();
			for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if (device.getMaxReceivers() != 0 && !(device instanceof javax.sound.midi.Sequencer)) outputs.add(device);
			}
			MidiDevice device = outputs.get(theOutput);
			device.open();
			return new MidiOut(device.getReceiver(), theChannel);
		} catch (MidiUnavailableException e) {
			throw new RuntimeException(e);
		}
	}
}
