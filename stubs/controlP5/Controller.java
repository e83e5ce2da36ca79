// Stand-in for controlP5's common part of a control.
package controlP5;

import processing.core.PApplet;

public abstract class Controller {

	ControlP5 cp5;
	float value;
	int x, y, w, h, id;
	int colorBackground, colorActive, colorLabel;

	Controller(ControlP5 theControlP5, float theValue, int theX, int theY, int theW, int theH) {
		cp5 = theControlP5;
		value = theValue;
		x = theX;
		y = theY;
		w = theW;
		h = theH;
		cp5.controllers.add(this);
	}

	abstract void draw(PApplet p, boolean over);

	boolean inside(int mx, int my) {
		return mx >= x && mx <= x + w && my >= y && my <= y + h;
	}

	/**
	 * These setters return nothing here, unlike controlP5, where they return the controller so
	 * calls chain.
	 */
	public void setColorBackground(int c) { colorBackground = c; }
	public void setColorActive(int c) { colorActive = c; }
	public void setColorLabel(int c) { colorLabel = c; }
	public void setId(int theId) { id = theId; }
	public int id() { return id; }
	public float value() { return value; }
}
