// Stand-in for controlP5's ControlEvent: names the control that changed.
package controlP5;

public class ControlEvent {

	Controller controller;

	ControlEvent(Controller theController) {
		controller = theController;
	}

	public Controller controller() {
		return controller;
	}
}
