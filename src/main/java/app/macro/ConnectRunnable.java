/*
 * Deferred task that passes the listener's gateway to its fragment's connectGateway when a handler
 * runs it.
 */
package app.macro;

class ConnectRunnable implements Runnable {
    final GatewayConnectListener listener;

    ConnectRunnable(GatewayConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.fragment.connectGateway(listener.info);
    }
}
