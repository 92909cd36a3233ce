// Stand-in of the host program's SwingWorker: start() runs construct() on a new thread.
package it.tnx;

public abstract class SwingWorker {

    public abstract Object construct();

    public void start() {
        new Thread(this::construct).start();
    }
}
