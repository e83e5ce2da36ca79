// Stand-in MIDI output device, for a machine with no MIDI output or sound device: prints each
// message it gets on one line. Put stubs/midiout on the classpath to list it first.
package midiout;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class PrintingMidiOut extends MidiDeviceProvider {

	static final Device DEVICE = new Device();

	public MidiDevice.Info[] getDeviceInfo() { return new MidiDevice.Info[] { DEVICE.info }; }
	public MidiDevice getDevice(MidiDevice.Info info) { return DEVICE; }

	static class Device implements MidiDevice, Receiver {

		MidiDevice.Info info = new MidiDevice.Info("PrintingMidiOut", "PianoRollp5", "prints MIDI messages", "1") {};
		boolean open;

		/**
		 * Unlike a real output device, this one makes no sound and ignores the time stamp; each
		 * message becomes one printed line.
		 */
		public void send(MidiMessage message, long timeStamp) {
			ShortMessage m = (ShortMessage) message;
			if (m.getCommand() == ShortMessage.PROGRAM_CHANGE) System.out.println("program change channel " + m.getChannel() + " program " + m.getData1());
			else System.out.println((m.getCommand() == ShortMessage.NOTE_ON ? "note on" : "note off") + " channel " + m.getChannel() + " pitch " + m.getData1() + " velocity " + m.getData2());
		}

		public MidiDevice.Info getDeviceInfo() { return info; }
		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public long getMicrosecondPosition() { return -1; }
		public int getMaxReceivers() { return -1; }
		public int getMaxTransmitters() { return 0; }
		public Receiver getReceiver() { return this; }
		public List<Receiver> getReceivers() { return Collections.<Receiver>singletonList(this); }
		public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException(); }
		public List<Transmitter> getTransmitters() { return Collections.<Transmitter>emptyList(); }
	}
}
