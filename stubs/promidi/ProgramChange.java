// Stand-in for promidi's ProgramChange: the instrument number to select.
package promidi;

public class ProgramChange {

	int number;

	public ProgramChange(int theNumber) {
		number = theNumber;
	}
}
