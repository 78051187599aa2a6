package led.gui;

/**
 * Broadcasts an appearance phase and its data to registered listeners.
 */
public interface PhaseNotifier {
	
	public void notifyPhase(Appearable.Phase phase, Object data);

}
