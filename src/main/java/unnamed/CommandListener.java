package unnamed;

/**
 * Receives the command id a menu or widget reports.
 */
public interface CommandListener {
	void onCommand(Object source, int id);
}
