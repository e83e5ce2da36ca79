/*
 * A Processing sketch for a one-grid MIDI step sequencer: a 24-row by 32-column piano roll where
 * each cell is a pitch at a step. Each frame, draw() repaints the header, buttons, grid and help
 * bar, then turns the sequencer's tick position into a column and sends the notes active in that
 * column whenever the column changes. ControlP5 controllers report through controlEvent by id: the
 * first four send program changes, the next three start, pause or stop playback, the eighth
 * toggles sensor mode and the knob sets the song tempo. In sensor mode, lines read from the serial
 * port move the tempo knob and the sensor bar. The mouse state saved by mousePressed decides
 * whether the grid paints or erases cells.
 */
import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.Knob;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

import promidi.MidiIO;
import promidi.MidiOut;
import promidi.Note;
import promidi.ProgramChange;
import promidi.Sequencer;
import promidi.Song;
import promidi.Track;

public class PianoRollp5_V1 extends PApplet {


ControlP5 controlP5;
Knob speedKnob;
int idButton;
/**
 * Starting tempo in BPM; it also seeds the knob and is the number printed in the header, updated
 * by knob events.
 */
int tmp_speed = 120; // BPM

// ajout du capteur
Serial myPort; 
String inString;
float capteur;
boolean mainLocked = false;
float tmp_capteur; 
boolean capteurNote = false; 
/**
 * The last integer sensor reading that moved the tempo knob, so the same reading is not applied
 * twice.
 */
int tmp_tmp_c = 0; // intervalle en cours
int tmp_c = 0; // capteur

// Libraires promidi

MidiIO midiIO;
MidiOut midiOut;
Sequencer sequencer;
Track track;
Song song;
boolean play;

// TypeFace

PFont fontA ;

// Définition des variables graphiques

 // Fenêtre
int WIDTH = 800;
int HEIGHT =600;
/**
 * Shared scratch value: createButtons and drawButtonsImages both overwrite it, and drawAeras
 * places the BPM text from whatever was left, 620 after the first frame (six steps of 60 plus the
 * 200 margin, plus one more button width).
 */
int BUTTON_X; //détermine la position en x de chaque bouton de la première ligne

// Titre 
int TITLE_SIZE = 24;
int TITLE_MARGIN = 8;
int TITLE_LINE_SIZE = 4;

int NAV_MARGIN = 200; // marge

// Boutons
int BUTTON_WIDTH = 60;
int BUTTON_MARGIN = 0;
/**
 * With the defaults, LINE_Y is 24+16+4 = 44, BUTTON_Y is 48, and the grid starts at PIANO_Y =
 * 44+60+8+2 = 114 with height 600-114-5-40 = 441.
 */
int LINE_Y = TITLE_SIZE + 2*TITLE_MARGIN + TITLE_LINE_SIZE; 
int BUTTON_Y = LINE_Y + TITLE_LINE_SIZE;
int INFO_HEIGHT = 40;
int BACKGROUND_COLOR = 255;
int BUTTON_COLOR_INIT = color(255, 255, 255,0);
int BUTTON_COLOR_OVER = color(0, 0, 255, 80);
int BUTTON_COLOR_OVER2 = color(255, 0, 0, 60);
int BUTTON_COLOR_LABEL = 0;
int TITLE_COLOR = 0;

String buttons[] = { "batterie","piano", "guitare", "synth", "playNeg", "pauseNeg", "stopNeg", "mainNeg"};
/**
 * The first four entries are instrument buttons; later buttons are shifted right by NAV_MARGIN.
 */
int BUTTON_LENGTH = 4;
PImage[] 	buttons_img = new PImage[buttons.length];
/**
 * drawTips indexes this by button position: buttons 0 to 3 add their name to entry 0, button i
 * from 4 on uses entry i-2, so the knob (i = 8) gets entry 6, while entries 7 and 8 are shown over
 * the grid.
 */
String buttons_tips[] = { "Choisissez l'instrument : ","synthétiseur", "Lancer la lecture de la séquence. Touche espace du clavier", "Arrêter la lecture de la séquence. Touche espace du clavier", "Arrêter la lecture et revenir au début de la séquence", "Activer/désactiver le capteur pour changer directement le tempo", "Changer le tempo", "Le bouton gauche de la souris active une note, le bouton droit l'efface", "La touche \"Suppr\" du clavier supprime la séquence"};
/**
 * One extra slot holds the knob's x position, after the eight buttons.
 */
int tips_x[] = new int[buttons.length+1];

// PianoRolls
PianoRoll batterie;
PianoRoll guitare;
PianoRoll synth;
PianoRoll piano;

int PIANO_Y = LINE_Y + BUTTON_WIDTH + 2*TITLE_LINE_SIZE + 2;
boolean locked = false;
int PIANO_HEIGHT = HEIGHT - PIANO_Y - 5 - INFO_HEIGHT;
int PIANO_X = 40;
String notes[]= {"do","do#","ré","ré#","mi","fa","fa#","sol","sol#","la","la#","si"};

int NOTES_X = 0;
int NOTES_Y = PIANO_Y;
int NOTES_W = PIANO_X; 
int NOTES_H = PIANO_HEIGHT;

// TRACK
int SEQ_MAX;
int step = 0;
int tmp_step = -1;
float x_pos;
boolean stopped = false;

/////////////////////////////////////////////////////// SETUP ////////////////////////////////////////////////////////////////////////////


public void setup() {
	size(WIDTH,HEIGHT);
	frame.setTitle("PianoRollp5");
	smooth();
	frameRate(20); // qté de rafraichissement du canevas. A adapter en fonction de la vélocité des calculs et de la souplesse d'animation souhaitée

	// Tyography 
	fontA = loadFont("AmericanTypewriter-24.vlw"); 

	// capteur : 
	controlP5 = new ControlP5(this);
	myPort = new Serial(this, "COM5", 9600);
  	// bufferUntil makes serialEvent fire once per complete newline-terminated line.
  	myPort.bufferUntil('\n');
  	

  	// Les pianorolls
	piano = new PianoRoll(PIANO_X,PIANO_Y+1,WIDTH-8-PIANO_X,PIANO_HEIGHT,115);

	// Les librairies de sauvegarde/lecture MIDI	
	midiIO = MidiIO.getInstance(this);
	midiOut= midiIO.getMidiOut(0,1);
	track = new Track("one", midiOut);
	track.setQuantization(128);

	song = new Song("test",200);
	song.addTrack(track);
	sequencer = new Sequencer();
	sequencer.setSong(song);
	sequencer.setLoopStartPoint(0);
	// 128 ticks per column: 32 columns give a loop of 4096 ticks, and drawPosition maps tick t to
	// column t*32/4096.
	SEQ_MAX = 128*piano.cell_w_nb;
	sequencer.setLoopEndPoint(SEQ_MAX);
	sequencer.setLoopCount(-1);

	createButtons();

}

public void createButtons() {
	Button b; 
	String button_label="";
	for (int i = 0; i < buttons.length; i++) {
		PImage img = loadImage(buttons[i]+".png");
		buttons_img[i]=img;
		BUTTON_X = BUTTON_WIDTH*i + i*BUTTON_MARGIN;
		// From the fifth button on, x gains the 200-pixel gap and the active color turns red; that
		// assignment persists for every later button.
		if (i>=BUTTON_LENGTH) {
			BUTTON_X+=NAV_MARGIN;
			BUTTON_COLOR_OVER = BUTTON_COLOR_OVER2;
		}
		tips_x[i] = BUTTON_X;
		// Adding a space each pass gives every controller a distinct name made only of spaces, so
		// no text label shows over the images.
		button_label += " ";
		b = controlP5.addButton(button_label,0, BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_WIDTH);
		b.setColorBackground(BUTTON_COLOR_INIT);
		b.setColorActive(BUTTON_COLOR_OVER);
		// Ids start at 1, so buttons get 1 to 8 and the knob 9; controlEvent switches on these.
		b.setId(i+1);
	}
	// add a knob for the speed
	BUTTON_X = BUTTON_WIDTH*buttons.length + buttons.length*BUTTON_MARGIN +NAV_MARGIN + 10;
	button_label += " ";
	speedKnob = controlP5.addKnob(button_label,0,1000,tmp_speed,BUTTON_X,BUTTON_Y,BUTTON_WIDTH);
	speedKnob.setColorBackground(255);
	speedKnob.setColorActive(0);
	speedKnob.setColorLabel(0);
	speedKnob.setId(buttons.length+1);
	tips_x[buttons.length] = BUTTON_X;
	speedKnob.setValue(tmp_speed);
}

///////////////////////////// DRAW ////////////////////////////////// 

public void draw() { 
	drawAeras();
	drawButtonsImages();
	drawPianoRoll();
	drawTips();
	drawNotes();
	drawPosition();
	drawCapteur();

}

public void drawCapteur() {
	noStroke(); 
	float capteur_h = 0;
	if (mainLocked) {
		// A reading of 0 to 255 becomes a bar 0 to 60 pixels tall that grows upward from y = 109,
		// just under the buttons.
		capteur_h = map(tmp_capteur,0,255,0,BUTTON_WIDTH);
		fill(255,0,0);
	} else {
		fill(255);
	}
	rect(680,109-capteur_h,5,capteur_h);
}

public void drawPosition() {
	// position de lecture
	if (!stopped) {
		// Example: tick 1000 gives 1000*32/4096 = 7.8, truncated to column 7; after a stop the
		// step is pinned at 0.
		step = (int)(sequencer.getTickPosition()*piano.cell_w_nb/SEQ_MAX);
	} else {step = 0;}
	// Comparing against tmp_step sends each column once even though draw runs 20 times per second;
	// resetting tmp_step to -1 on stop lets column 0 play again on restart.
	if (sequencer.isRunning() && step != tmp_step) {
		piano.sendMidi(step);
		tmp_step = step;
	}
	x_pos = step*(piano.cell_w+piano.cell_padding);
	fill(255,0,0,40);
	rect(x_pos+PIANO_X,PIANO_Y, piano.cell_w, piano.h+5);
}

public void drawNotes() {
	textFont(fontA, 12); 
	float note_x = 0;
	fill(95);
	for (int i = 0; i < piano.cell_h_nb; i++) {
		// Labels are placed from the bottom upward, one row pitch (cell height plus padding)
		// apart; appending 3 or 4 to the name marks the octave on rows 0 and 12.
		float note_y = NOTES_Y + NOTES_H - i*(piano.cell_h + piano.cell_padding) ;
		if (i ==0) {
			text(notes[i%notes.length]+3,NOTES_W/3, note_y + 5); 
		} else if (i== notes.length) {
			text(notes[i%notes.length]+4,NOTES_W/3, note_y + 5); 
		}
		 else text(notes[i%notes.length],NOTES_W/3, note_y + 5); 
		strokeWeight(1);
		stroke(0);
		if (i > 0) {
			line(0 , note_y+12 , NOTES_W  , note_y+7 );
		}
	}
	stroke(180);
	strokeWeight(2);
	// A gray line across the middle of the grid height.
	line(NOTES_W , PIANO_Y+4+PIANO_HEIGHT/2 ,WIDTH , PIANO_Y+4+PIANO_HEIGHT/2 );
}

public void drawTips(){
		// Affichage des infos dans la barre du bas
	noStroke();
	fill(150);
	rect(0, HEIGHT-INFO_HEIGHT+1, WIDTH, INFO_HEIGHT);
	fill(255,255,0);
	textFont(fontA, 18);
	String temp ="";
	// pour toutes les tips
	for (int i = 0; i < tips_x.length; i++) {
		// si la souris est au dessus d'un bouton
		if (mouseX >= tips_x[i] && mouseX <= tips_x[i]+BUTTON_WIDTH && mouseY >= BUTTON_Y && mouseY <= BUTTON_Y+BUTTON_WIDTH) {
			// A hit test against each controller's stored x; only the controller under the mouse
			// writes its tip.
			if (i<3) temp = buttons_tips[0]+buttons[i];
			else if (i==3) temp = buttons_tips[0]+buttons_tips[1]; 
			else temp= buttons_tips[i-2];
			text("? "+temp+".", 10, HEIGHT-14);
		}
	}
	textFont(fontA, 15);
	// Anywhere over the grid area, both editing hints are shown.
	if (mouseX>=PIANO_X && mouseX<=WIDTH && mouseY >= PIANO_Y && mouseY <= HEIGHT - INFO_HEIGHT) {
		text("? "+buttons_tips[7]+".", 10, HEIGHT-22);
		text("? "+buttons_tips[8]+".", 10, HEIGHT-5);
	}
}

public void drawPianoRoll(){
	piano.update(mouseX,mouseY,mousePressed,locked);
	piano.display();
}

public void drawAeras(){
	background(BACKGROUND_COLOR); 
	// Titre
	fill(TITLE_COLOR);
	textFont(fontA, TITLE_SIZE); 
	text("PianoRollp5",TITLE_MARGIN,TITLE_SIZE + TITLE_MARGIN);
	// Black backdrop from x = 60*4 + 200 = 440, behind the transport buttons, knob and white BPM
	// text.
	rect(BUTTON_WIDTH*BUTTON_LENGTH + NAV_MARGIN, LINE_Y, 500, BUTTON_WIDTH+TITLE_MARGIN);
	stroke(TITLE_COLOR);
	strokeWeight(TITLE_LINE_SIZE);
	line(0,LINE_Y,width,LINE_Y);
	line(0,LINE_Y + BUTTON_WIDTH + 2*TITLE_LINE_SIZE,width,LINE_Y + BUTTON_WIDTH + 2*TITLE_LINE_SIZE);

	// affichage du tempo 
	fill(255);
	textFont(fontA, 18);
	text("BPM \n"+tmp_speed,BUTTON_X + 2*BUTTON_WIDTH+4 + 10,BUTTON_Y + BUTTON_WIDTH/2);

}

public void drawButtonsImages(){
	// Draws all images but the last; the instrument matching the last clicked id is tinted blue,
	// so clicking any id above 4 removes the highlight.
	for (int i = 0; i < (buttons.length - 1); i++) {
		BUTTON_X = BUTTON_WIDTH*i + i*BUTTON_MARGIN;
		if (i>=BUTTON_LENGTH) {
			BUTTON_X +=NAV_MARGIN;
		}
		if (i==idButton-1 && idButton <=BUTTON_LENGTH) tint(0,0,255,255);
		else tint(255,255,255,255);
		image(buttons_img[i],BUTTON_X,BUTTON_Y,BUTTON_WIDTH,BUTTON_WIDTH);
	}
	BUTTON_X += BUTTON_WIDTH + BUTTON_MARGIN;
	// The sensor button image goes one step after the others and turns red while sensor mode is
	// on.
	if (mainLocked) tint(255,0,0,255);
	else tint(255,255,255,255);
	image(buttons_img[buttons.length-1],BUTTON_X,BUTTON_Y,BUTTON_WIDTH,BUTTON_WIDTH);
}

//////////////////////////////////CONTROL P5 ////////////////////////////////////

public void controlEvent(ControlEvent theEvent) {
	// Program numbers 115, 4, 34 and 80 go to the MIDI output for the four instrument buttons.
	idButton = theEvent.controller().id();
	switch(idButton) {
		case 1 :
			midiOut.sendProgramChange(new ProgramChange(115));
			break;
		case 2 :
			midiOut.sendProgramChange(new ProgramChange(4));
			break;
		case 3 :
			midiOut.sendProgramChange(new ProgramChange(34));
			break;
		case 4 :
			midiOut.sendProgramChange(new ProgramChange(80));
			break;
		case 5 :
			sequencer.start();
			play = true;
			stopped = false;
			break;
		case 6 :
			sequencer.stop();
			play = false;
			stopped = false;
			break;
		case 7 :
			sequencer.stop();
			// Stop rewinds the tick, clears tmp_step and sets stopped so drawPosition holds the
			// cursor at column 0; pause (case 6) keeps the position.
			sequencer.setTickPosition(0);
			play = false;
			tmp_step = -1;
			stopped = true;
			break;
		case 8 :
			mainLocked = !mainLocked;
			break;
		case 9 : 
			// The knob value is cast to int before it becomes both the header number and the song
			// tempo.
			tmp_speed = (int)theEvent.controller().value();
			song.setTempo(tmp_speed);
			break;

		default : break;	
	}
}


/**
 * Only saves which button was pressed; PianoRoll.update reads this flag each frame while the mouse
 * stays down to paint (left) or erase (right).
 */
public void mousePressed() {
	if (mouseButton == RIGHT) {
		locked = false;
	}
  	if (mouseButton == LEFT) {
  		locked = true;
	}
}

public void keyPressed() {
 	// Space toggles the same play flag the buttons set, so pressing it after the play button
 	// pauses playback.
 	if (keyCode == 32) { // On peut remplacer le code de la touche système par le caractère entre guilemets
 		play = !play;
 		if (play) {
	  		sequencer.start();
	  		stopped = false;
			} else {
		  	sequencer.stop();
		  	stopped = false;
			}
	}
	// effacement de la qSuppr
	if (keyCode == DELETE) {
		piano.reset();
	}
}

//////////////////////////// SERIEEVENT ///////////////////////////

public void serialEvent (Serial myPort) {
// get the ASCII string:
	inString = myPort.readStringUntil('\n');
	if (inString != null) {
		// trim off any whitespace:
		inString = trim(inString);
		capteur = parseFloat(inString);
		if (mainLocked) {
			
			// controle du bpm faster/slower
			tmp_c = (int)capteur;
			int decade = tmp_c / 10;
			// For a non-negative reading both bounds hold by integer division, so the knob moves
			// whenever the integer reading changes; e.g. 137 gives decade 13 and speed 20 +
			// 13*980/25 = 529.6, set as 529.
			if (tmp_c < (decade+1)*10 && tmp_c >= decade*10 && tmp_c != tmp_tmp_c)  {
				
					float speed = map(decade,0,25,20,1000);
					speedKnob.setValue((int)speed); // conversion en int parce que c'est plus propre.
					tmp_tmp_c = tmp_c;
			}
			
			// controle de la note midi
			int pitch = (int)map(capteur,0,255,0,127);
			if (capteurNote) {
				midiOut.sendNote(new Note(pitch,120,25));
			}
			
			// Kept for drawCapteur, which draws only while sensor mode is on.
			tmp_capteur = capteur;
		}
	}
}

/////////////////////////////PIANOROLL CLASS ///////////////////////////

class PianoRoll
{

	/**
	 * Grid origin in pixels; cells are laid out from here with cell_padding pixels between them.
	 */
	int x,y;			// The x and y coordinates
	float h,w;				// Dimensions
	float cell_h,cell_w;
	int cell_padding = 1;
	int cell_h_nb = 24;// number surface cell
	int cell_w_nb = 32; 

	int cell_color = 220;
	int cell_color_stroke = 200;
	int cell_color_over =0;

	// Variables for managing a cell filling toggle
	int notes[][];		// address table for each cell
	/**
	 * Cell states indexed [row][column], row 0 at the top: 1 means a note at that step, 0 means
	 * empty.
	 */
	int tab[][];
	int instrument;
	boolean play = false;
	int inX;
	int inY;
	boolean inPressed;
	boolean inLocked; 

  	PianoRoll (int xpos, int ypos, int widthpos, int heightpos,int inst) {
    	x = xpos;
    	y = ypos;
    	w = widthpos;
    	h = heightpos;
    	// Dividing by count plus padding (33 and 25) leaves room for the gaps between cells.
    	cell_w = w/(cell_w_nb+cell_padding);
    	cell_h = h/(cell_h_nb+cell_padding);
  	  tab = new int [cell_h_nb][cell_w_nb];
    	instrument = inst; 
	}
   
	public void display() {
		strokeWeight(1);
		stroke(cell_color_stroke);
		drawGrid();
  	}
 
  // Updating the state of each cell 
  	public void update(int indexX,int indexY,boolean in_pressed, boolean in_locked) {
		inX = indexX;
		inY = indexY;
		inPressed = in_pressed; 
		inLocked = in_locked; // remplaçable par locked
		float notex,notey;
		notex = 0;
		notey =0;
				
		for (int i =0 ; i < cell_h_nb ; i++ ){
			for (int j = 0; j < cell_w_nb ; j++ ) {
				notex = x + j*(cell_w + cell_padding);
		 		notey = y + i*(cell_h+cell_padding);
				 
				// Every cell is hit-tested against the mouse each frame; only the cell under the
				// pointer changes, and only while a button is held.
				if (inX >= notex && inX <= notex + cell_w 
					&& inY >= notey && inY <= notey + cell_h) {
	  				if (inPressed) {
	  				    if (inLocked) {
	  				    	// The grid's top row (i = 0) is pitch 59, and the pitch drops by one
	  				    	// per row down to 36, the do3 of the labels, on row 23.
	  				    	Note note = new Note(36 + abs(i - cell_h_nb + 1),120,10);
	  				    	// The note sounds only when the cell goes from empty to set, so
	  				    	// holding the mouse on a set cell does not retrigger it every frame;
	  				    	// the cell is set in both cases.
	  				    	if (tab[i][j] == 0)	midiOut.sendNote(note);
	  				    		tab[i][j] = 1;
					    } else {
					    	tab[i][j] = 0;
					    	play = false;
	  				    }
	  				}
	  			}
			}
		}
 	}
	
	public void drawGrid() {

		float notex,notey ;
		notex = 0;
		notey = 0;
	   	for (int i =0 ; i < cell_h_nb ; i++ ){
	    	for (int j = 0; j < cell_w_nb ; j++ ) {
				notex = x + j*(cell_w + cell_padding);
				notey = y + i*(cell_h+cell_padding);
				// Set cells are filled black and empty ones light gray.
				if (tab[i][j] ==0) fill(cell_color);
				else fill(cell_color_over);	
			 	rect(notex, notey, cell_w ,cell_h);	  
	    	}
	    }
	}
	
	/**
	 * Clears every cell without sending any MIDI.
	 */
	public void reset() {
		for (int i = 0; i < cell_h_nb; i++) {
			for (int j = 0; j < cell_w_nb; j++) {
				tab[i][j] = 0;
			}
		}
	}

	/**
	 * step must be a column from 0 to 31; each set row sends its pitch, using the same
	 * row-to-pitch mapping as update.
	 */
	public void sendMidi(int step) {
		for (int i = 0 ; i < cell_h_nb; i++) {
			if (tab[i][step]==1) {
				Note note = new Note(36 + abs(i - cell_h_nb + 1), 120, 25);
				midiOut.sendNote(note);
			} 
		}
	}
}

public static void main(String[] args) {
	// Launches the sketch class by name, with a window background color argument.
	PApplet.main(new String[]{"--bgcolor=#DFDFDF", "PianoRollp5_V1"});
}

}
