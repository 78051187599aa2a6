/*
 * Appearance phases, with callbacks for phase changes and for adding or removing other listeners.
 */
package led.gui;

public interface Appearable {

	public enum Phase {
		WILL_SHOW,
		DID_SHOW,
		WILL_DISAPPEAR, 
		DID_DISAPPEAR
	}

	void onPhaseChanged(Phase phase, Object data);
	
	boolean addPhaseListener(Appearable other);
	
	boolean removePhaseListener(Appearable other);
	
}
