// Stand-in for promidi's Sequencer: the clock of a Song, on javax.sound.midi's own Sequencer.
package promidi;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class Sequencer {

	/** Ticks per quarter note: a grid column of 128 ticks is one beat. */
	static final int RESOLUTION = 128;
	javax.sound.midi.Sequencer sequencer;
	Sequence sequence;
	Song song;

	public Sequencer() {
		try {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			sequence = new Sequence(Sequence.PPQ, RESOLUTION);
			sequence.createTrack();
			sequencer.setSequence(sequence);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setSong(Song theSong) {
		song = theSong;
		song.sequencer = this;
		applyTempo();
	}

	// The tempo is a factor on the sequence's own 120 BPM, which a loop or a new position keeps.
	void applyTempo() {
		sequencer.setTempoFactor(song.tempo / 120);
	}

	public void setLoopStartPoint(long tick) {
		sequencer.setLoopStartPoint(tick);
	}

	public void setLoopEndPoint(long tick) {
		// the sequence must last up to the loop end
		sequence.getTracks()[0].add(new MidiEvent(new MetaMessage(), tick));
		sequencer.setLoopEndPoint(tick);
	}

	public void setLoopCount(int count) {
		sequencer.setLoopCount(count);
	}

	public void start() {
		sequencer.start();
	}

	public void stop() {
		sequencer.stop();
	}

	public void setTickPosition(long tick) {
		sequencer.setTickPosition(tick);
	}

	public long getTickPosition() {
		return sequencer.getTickPosition();
	}

	public boolean isRunning() {
		return sequencer.isRunning();
	}
}
