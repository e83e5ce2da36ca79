// Stand-in for promidi's Track: this program puts no events in it, so it only keeps what it is given.
package promidi;

public class Track {

	String name;
	MidiOut midiOut;
	int quantization;

	public Track(String theName, MidiOut theMidiOut) {
		name = theName;
		midiOut = theMidiOut;
	}

	public void setQuantization(int theQuantization) {
		quantization = theQuantization;
	}
}
