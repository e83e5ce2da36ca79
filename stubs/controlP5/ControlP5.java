// Stand-in for the controlP5 library: buttons and a knob drawn after the sketch's draw(),
// reporting to its controlEvent(ControlEvent).
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {

	PApplet applet;
	ArrayList<Controller> controllers = new ArrayList<Controller>();
	Knob dragged;
	int dragY;

	public ControlP5(PApplet theApplet) {
		applet = theApplet;
		applet.registerMethod("draw", this);
		applet.registerMethod("mouseEvent", this);
	}

	/**
	 * theName is ignored in this stub, unlike controlP5, which keeps it as the control's name and
	 * label.
	 */
	public Button addButton(String theName, float theValue, int x, int y, int w, int h) {
		return new Button(this, theValue, x, y, w, h);
	}

	public Knob addKnob(String theName, float theMin, float theMax, float theValue, int x, int y, int theDiameter) {
		Knob k = new Knob(this, theValue, x, y, theDiameter);
		k.min = theMin;
		k.max = theMax;
		return k;
	}

	void broadcast(Controller c) {
		try {
			applet.getClass().getMethod("controlEvent", ControlEvent.class).invoke(applet, new ControlEvent(c));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void draw() {
		applet.pushStyle();
		for (Controller c : controllers) c.draw(applet, c.inside(applet.mouseX, applet.mouseY));
		applet.popStyle();
	}

	public void mouseEvent(MouseEvent e) {
		if (e.getAction() == MouseEvent.PRESS) {
			for (Controller c : controllers) {
				if (!c.inside(e.getX(), e.getY())) continue;
				if (c instanceof Knob) {
					dragged = (Knob) c;
					dragY = e.getY();
				} else broadcast(c);
			}
		} else if (e.getAction() == MouseEvent.DRAG && dragged != null) {
			// dragging up by twice the diameter goes from min to max
			dragged.setValue(dragged.value + (dragY - e.getY()) * (dragged.max - dragged.min) / (2 * dragged.w));
			dragY = e.getY();
		} else if (e.getAction() == MouseEvent.RELEASE) dragged = null;
	}
}
