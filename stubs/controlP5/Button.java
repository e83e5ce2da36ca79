// Stand-in for controlP5's Button: a rectangle, in its active colour while the mouse is over it.
package controlP5;

import processing.core.PApplet;

public class Button extends Controller {

	Button(ControlP5 theControlP5, float theValue, int x, int y, int w, int h) {
		super(theControlP5, theValue, x, y, w, h);
	}

	void draw(PApplet p, boolean over) {
		p.noStroke();
		p.fill(over ? colorActive : colorBackground);
		p.rect(x, y, w, h);
	}
}
