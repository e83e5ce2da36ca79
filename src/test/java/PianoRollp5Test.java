/*
 * Runs the whole sketch and checks it from outside. Before any test it starts stubs/com5.sh and
 * waits for the COM5 and sensor files. It then wraps System.out so every printed MIDI line is also
 * kept in midi, and calls main. Tests dispatch AWT mouse and key events to the sketch's component
 * and write readings to the sensor file. They then wait some frames and check the sketch's fields,
 * the recorded MIDI lines and a frame captured after draw(). The sketch, midi and shot are static
 * and shared by all tests, so rewind puts the transport, grid, tempo and log back before each one.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PImage;

// Starts the sketch as main does, with the COM5 and printing MIDI output stand-ins, and drives it
// with AWT mouse and key events and sensor readings.
public class PianoRollp5Test {

	/**
	 * The script process, killed once all tests have run.
	 */
	static Process com5;
	static PianoRollp5_V1 sketch;
	/**
	 * Written by the sketch's animation thread in Shot.post and read by the test thread in
	 * screen(), hence volatile.
	 */
	static volatile PImage shot;
	/**
	 * Lines can be printed by threads other than the test's, such as the note-off timer, so the
	 * list is synchronized and readers copy it before iterating.
	 */
	static List<String> midi = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		com5 = new ProcessBuilder("sh", "stubs/com5.sh").inheritIO().start();
		// The sketch opens COM5 in main, so both files must exist first.
		poll(() -> new File("COM5").exists() && new File("sensor").exists());
		// Only println(String) is overridden, which is the call the printing MIDI device makes;
		// output still reaches the real stream, flushed on each line.
		System.setOut(new PrintStream(System.out, true) {
			public void println(String line) {
				midi.add(line);
				super.println(line);
			}
		});
		PianoRollp5_V1.main(new String[0]);
		poll(() -> {
			// The sketch is found as a component inside a JFrame's content pane; frameCount above
			// 2 means setup has run and a few frames are drawn.
			for (Frame f : Frame.getFrames()) for (Component c : ((JFrame) f).getContentPane().getComponents()) if (c instanceof PianoRollp5_V1) sketch = (PianoRollp5_V1) c;
			return sketch != null && sketch.frameCount > 2;
		});
		// post runs after each draw() on the sketch's own thread, so a capture never sees a
		// half-drawn frame.
		sketch.registerMethod("post", new Shot());
	}

	@AfterClass
	public static void end() {
		com5.destroy();
	}

	@Before
	public void rewind() {
		// Button 6 stops and rewinds and Delete clears the grid, as stopReturnsToColumnZero and
		// deleteClearsTheGrid check.
		button(6);
		key(KeyEvent.VK_DELETE, (char) 127);
		sketch.speedKnob.setValue(120);
		midi.clear();
	}

	@Test
	public void startShowsTheWholeWindow() {
		assertEquals("PianoRollp5", sketch.frame.getTitle());
		assertEquals(800, sketch.width);
		assertEquals(600, sketch.height);
		for (int i = 0; i < 8; i++) assertEquals(60, sketch.buttons_img[i].width);
		assertEquals(120, sketch.tmp_speed);
		// The mask drops the alpha byte, so only the RGB of the bottom bar pixel is compared.
		assertEquals(0x969696, screen().get(5, 595) & 0xffffff);
	}

	@Test
	public void leftClickFillsAndSoundsOnceRightClickClears() {
		int[] c = cell(23, 5);
		mouse(MouseEvent.MOUSE_PRESSED, c[0], c[1], MouseEvent.BUTTON1);
		// The press is held for 5 frames to show that holding does not send the note again.
		frames(5);
		mouse(MouseEvent.MOUSE_RELEASED, c[0], c[1], MouseEvent.BUTTON1);
		assertEquals(1, sketch.piano.tab[23][5]);
		assertEquals(1, count("note on channel 1 pitch 36 velocity 120"));
		// The note off comes later, from a timer, after the note's length.
		poll(() -> count("note off channel 1 pitch 36 velocity 0") == 1);
		click(c, MouseEvent.BUTTON3);
		assertEquals(0, sketch.piano.tab[23][5]);
		assertEquals(1, count("note on channel 1 pitch 36 velocity 120"));
	}

	@Test
	public void rowsSendThePitchOfTheirLabels() {
		click(cell(11, 0), MouseEvent.BUTTON1);
		click(cell(0, 1), MouseEvent.BUTTON1);
		// Pitch is 59 minus the row: row 11 gives 48, row 0 gives 59, and row 23 in the other
		// tests gives 36.
		assertEquals(List.of("note on channel 1 pitch 48 velocity 120", "note on channel 1 pitch 59 velocity 120"), noteOns());
	}

	@Test
	public void instrumentButtonsChangeProgram() {
		// Buttons 0 to 3 send these programs and set idButton to 1 to 4.
		int[] programs = { 115, 4, 34, 80 };
		for (int i = 0; i < 4; i++) {
			button(i);
			assertEquals(i + 1, sketch.idButton);
			assertTrue(midi.contains("program change channel 1 program " + programs[i]));
		}
	}

	@Test
	public void playSendsEachColumnAndLoops() {
		click(cell(23, 0), MouseEvent.BUTTON1);
		click(cell(0, 31), MouseEvent.BUTTON1);
		button(4);
		button(6);
		// The first play and stop only set things up, so their output is dropped.
		midi.clear();
		sketch.speedKnob.setValue(400);
		button(4);
		// An array, so the lambda can keep the highest step seen.
		int[] max = { 0 };
		poll(() -> {
			max[0] = Math.max(max[0], sketch.step);
			return count("note on channel 1 pitch 59 velocity 120") == 2;
		});
		String low = "note on channel 1 pitch 36 velocity 120", high = "note on channel 1 pitch 59 velocity 120";
		// Column 0 sounds before column 31, and the second pair shows the loop came back to column
		// 0.
		assertEquals(List.of(low, high, low, high), noteOns());
		// Steps 0 to 31: the loop walks 32 columns.
		assertEquals(31, max[0]);
	}

	@Test
	public void pauseKeepsTheColumnAndPlayResumes() {
		button(4);
		poll(() -> sketch.step >= 1);
		key(KeyEvent.VK_SPACE, ' ');
		int kept = sketch.step;
		frames(10);
		assertFalse(sketch.sequencer.isRunning());
		assertEquals(kept, sketch.step);
		button(4);
		poll(() -> sketch.step > kept);
		key(KeyEvent.VK_SPACE, ' ');
		assertFalse(sketch.sequencer.isRunning());
		assertTrue(sketch.step > kept);
		button(4);
		// After button 5 stops play, Space starts it again, so Space both pauses and resumes.
		button(5);
		assertFalse(sketch.sequencer.isRunning());
		key(KeyEvent.VK_SPACE, ' ');
		assertTrue(sketch.sequencer.isRunning());
	}

	@Test
	public void stopReturnsToColumnZero() {
		button(4);
		poll(() -> sketch.step >= 2);
		button(6);
		assertFalse(sketch.sequencer.isRunning());
		assertEquals(0, sketch.step);
		// Stop puts both the sketch's column and the sequencer's tick back to zero.
		assertEquals(0, sketch.sequencer.getTickPosition());
	}

	@Test
	public void knobSetsTheTempo() {
		double slow = ticksPerSecond();
		int x = sketch.tips_x[8] + 30, y = sketch.BUTTON_Y + 30;
		mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1);
		// Dragging 36 pixels up is expected to move the tempo from 120 to 420.
		mouse(MouseEvent.MOUSE_DRAGGED, x, y - 36, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y - 36, MouseEvent.BUTTON1);
		assertEquals(420, sketch.tmp_speed);
		assertEquals(420, sketch.speedKnob.value(), 0);
		double ratio = ticksPerSecond() / slow;
		// 420 / 120 is 3.5; the band allows for timing noise over 20 frames.
		assertTrue("ratio " + ratio, ratio > 2.5 && ratio < 4.5);
	}

	@Test
	public void sensorDrivesTheTempoOnlyWhileOn() throws Exception {
		// While the sensor mode is off, a reading leaves the tempo at 120.
		reading(200);
		assertEquals(120, sketch.tmp_speed);
		button(7);
		assertTrue(sketch.mainLocked);
		reading(128);
		poll(() -> sketch.tmp_speed == 490);
		frames(5);
		PImage bar = screen();
		int red = 0;
		for (int y = 40; y < 110; y++) if ((bar.get(682, y) & 0xffffff) == 0xff0000) red++;
		// Column 682 is expected to hold about 30 red pixels between rows 40 and 109.
		assertTrue("red " + red, red >= 29 && red <= 31);
		assertEquals(490, sketch.speedKnob.value(), 0);
		sketch.speedKnob.setValue(300);
		// capteur is already 128 here, so reading returns without waiting for serialEvent.
		reading(128);
		button(7);
		reading(77);
		// Once button 7 turns the sensor mode off again, the reading of 77 leaves the knob's 300
		// in place.
		assertEquals(300, sketch.tmp_speed);
	}

	@Test
	public void deleteClearsTheGrid() {
		click(cell(3, 4), MouseEvent.BUTTON1);
		click(cell(20, 30), MouseEvent.BUTTON1);
		key(KeyEvent.VK_DELETE, (char) 127);
		for (int[] row : sketch.piano.tab) for (int v : row) assertEquals(0, v);
	}

	@Test
	public void hoverShowsHelp() throws Exception {
		move(10, 10);
		assertEquals(0, yellowIn(0, 40));
		move(sketch.tips_x[4] + 30, sketch.BUTTON_Y + 30);
		int play = yellowIn(0, 40);
		move(sketch.tips_x[8] + 30, sketch.BUTTON_Y + 30);
		int knob = yellowIn(0, 40);
		// Each control shows its own help, told apart by a different count of yellow pixels.
		assertTrue(play > 0 && knob > 0 && play != knob);
		move(400, 300);
		// Over the grid the help fills both lines of the bar: rows 0 to 18 and 22 to 40.
		assertTrue(yellowIn(0, 18) > 0 && yellowIn(22, 40) > 0);
	}

	// helpers

	static void poll(BooleanSupplier condition) {
		// A condition not met within 20 seconds fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void frames(int n) {
		// The target is counted from the current frame, so frames(n) waits for n new frames.
		int until = sketch.frameCount + n;
		poll(() -> sketch.frameCount >= until);
	}

	static void mouse(int id, int x, int y, int button) {
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
		// The event is posted straight to the component with no real pointer, and two frames let
		// the sketch handle it.
		sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), mask, x, y, 1, false, button));
		frames(2);
	}

	static void move(int x, int y) {
		mouse(MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON);
	}

	static void click(int[] xy, int button) {
		mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], button);
		mouse(MouseEvent.MOUSE_RELEASED, xy[0], xy[1], button);
	}

	// Left-clicks the control whose tooltip index is k: 0 to 7 for buttons[], 8 for the knob.
	static void button(int k) {
		click(new int[] { sketch.tips_x[k] + 30, sketch.BUTTON_Y + 30 }, MouseEvent.BUTTON1);
	}

	static void key(int code, char c) {
		sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		frames(2);
	}

	static int[] cell(int i, int j) {
		// Cells are 1 pixel apart and the grid starts 1 pixel below PIANO_Y; for cell (0, 2), x is
		// PIANO_X + 2 * (cell_w + 1) + cell_w / 2.
		return new int[] { (int) (sketch.PIANO_X + j * (sketch.piano.cell_w + 1) + sketch.piano.cell_w / 2), (int) (sketch.PIANO_Y + 1 + i * (sketch.piano.cell_h + 1) + sketch.piano.cell_h / 2) };
	}

	static int count(String line) {
		return Collections.frequency(new ArrayList<String>(midi), line);
	}

	static List<String> noteOns() {
		List<String> ons = new ArrayList<String>();
		for (String line : new ArrayList<String>(midi)) if (line.startsWith("note on")) ons.add(line);
		return ons;
	}

	// Writes a reading to the sensor end of COM5 and waits until serialEvent has read it.
	static void reading(int r) throws Exception {
		try (FileOutputStream out = new FileOutputStream("sensor")) {
			out.write((r + "\n").getBytes());
		}
		// If capteur already equals r, this returns at once.
		poll(() -> sketch.capteur == r);
	}

	static double ticksPerSecond() {
		// Stop then play, so the measure starts from tick 0 at the current tempo.
		button(6);
		button(4);
		long t0 = System.nanoTime(), p0 = sketch.sequencer.getTickPosition();
		frames(20);
		// Ticks gained times 1e9 over elapsed nanoseconds gives ticks per second.
		return (sketch.sequencer.getTickPosition() - p0) * 1e9 / (System.nanoTime() - t0);
	}

	// The next frame as the sketch drew it, taken after draw() by the sketch's own thread. Without
	// a window manager AWT at times reports the window at 0,0 while it shows elsewhere, so the
	// screen is not read.
	static PImage screen() {
		// Cleared first, so the shot taken after the next draw() is returned.
		shot = null;
		poll(() -> shot != null);
		return shot;
	}

	public static class Shot {
		public void post() {
			// Only the first post after a reset captures the frame, so the image is not replaced
			// while a test reads it.
			if (shot == null) shot = sketch.get();
		}
	}

	// Counts the yellow help text pixels in the rows of the bottom bar from top to bottom.
	static int yellowIn(int top, int bottom) {
		PImage bar = screen();
		int n = 0;
		for (int x = 0; x < 800; x++) for (int y = 560 + top; y < 560 + bottom; y++) {
			int c = bar.get(x, y);
			// A pixel counts as yellow when red and green are above 200 and blue is below 100.
			if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) < 100) n++;
		}
		return n;
	}
}
