/*
 * Abstract base giving subclasses a public timer that starts at zero.
 */
package unnamed;

public abstract class TimedObject {

	public int timer = 0;

	public TimedObject() {
	}

}
