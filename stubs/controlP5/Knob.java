// Stand-in for controlP5's Knob: a circle with a mark at the angle of its value.
package controlP5;

import processing.core.PApplet;

public class Knob extends Controller {

	float min, max;

	Knob(ControlP5 theControlP5, float theValue, int x, int y, int theDiameter) {
		super(theControlP5, theValue, x, y, theDiameter, theDiameter);
	}

	public void setValue(float theValue) {
		value = PApplet.constrain(theValue, min, max);
		cp5.broadcast(this);
	}

	void draw(PApplet p, boolean over) {
		float r = w / 2f, a = PApplet.map(value, min, max, PApplet.PI * 0.75f, PApplet.PI * 2.25f);
		p.stroke(colorLabel);
		p.fill(colorBackground);
		p.ellipse(x + r, y + r, w, w);
		p.stroke(colorActive);
		p.strokeWeight(3);
		p.line(x + r, y + r, x + r + r * PApplet.cos(a), y + r + r * PApplet.sin(a));
	}
}
