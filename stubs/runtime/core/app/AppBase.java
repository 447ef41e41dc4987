// Stands in for the MIDP-style runtime's application class (a MIDlet) and for the host that runs it.
package runtime.core.app;

public abstract class AppBase {

    public AppBase() {
    }

    public abstract void start();

    public abstract void stop();

    /**
     * The app quits itself: the program ends.
     */
    public final void notifyDestroyed() {
        System.exit(0);
    }

    /**
     * The host: args[0] names the app class, built through its no-arg constructor and started.
     * The display's window then stops it when minimised, starts it when restored and ends it when
     * closed.
     */
    public static void main(String[] args) throws Exception {
        ((AppBase) Class.forName(args[0]).getDeclaredConstructor().newInstance()).start();
    }
}
