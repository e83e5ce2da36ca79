// Stand-in for promidi's Song: its tracks and the tempo that the Sequencer plays it at.
package promidi;

import java.util.ArrayList;

public class Song {

	String name;
	float tempo;
	ArrayList<Track> tracks = new ArrayList<Track>();
	Sequencer sequencer;

	public Song(String theName, float theTempo) {
		name = theName;
		tempo = theTempo;
	}

	public void addTrack(Track track) {
		tracks.add(track);
	}

	/** Changes the pace of a running play at once. */
	public void setTempo(float theTempo) {
		tempo = theTempo;
		if (sequencer != null) sequencer.applyTempo();
	}
}
