// Stand-in for promidi's MidiOut: sends notes and program changes to a javax.sound.midi Receiver.
package promidi;

import java.util.Timer;
import java.util.TimerTask;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public class MidiOut {

	static Timer noteOffs = new Timer(true);
	Receiver receiver;
	int channel;

	MidiOut(Receiver theReceiver, int theChannel) {
		receiver = theReceiver;
		channel = theChannel;
	}

	void send(int command, int data1, int data2) {
		try {
			receiver.send(new ShortMessage(command, channel, data1, data2), -1);
		} catch (InvalidMidiDataException e) {
			throw new RuntimeException(e);
		}
	}

	/** Note on now, note off when the note's length in milliseconds has passed. */
	public void sendNote(final Note note) {
		send(ShortMessage.NOTE_ON, note.pitch, note.velocity);
		noteOffs.schedule(new TimerTask() {
			public void run() {
				send(ShortMessage.NOTE_OFF, note.pitch, 0);
			}
		}, note.length);
	}

	public void sendProgramChange(ProgramChange programChange) {
		send(ShortMessage.PROGRAM_CHANGE, programChange.number, 0);
	}
}
