import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Scheduled on a Timer thread, it does its work on the Swing event thread. Each row's counters are
 * written back into the same VTData through the table, under the vtData lock, so the effect is
 * firing cell updates.
 */
class UpdateStats extends TimerTask {
    VTJava applet;
    
    final int LOCALPORT_COL = 0;
    final int REMOTEADDR_COL = 1;
    final int REMOTEPORT_COL = 2;
    final int BYTESIN_COL = 3;
    final int BYTESOUT_COL = 4;
    final int SOCKETS_COL = 5;

    public UpdateStats(VTJava appletPtr) {
         applet = appletPtr;
    }

    public void run() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this);
            return;
        }
        int i;
        
        synchronized (applet.vtData) {
            for (i = 0; i < applet.serverListCount; i++) {
                applet.newContentPane.table.setValueAt(((VTData) applet.vtData.elementAt(i)).bytesIn, i, BYTESIN_COL);
                applet.newContentPane.table.setValueAt(((VTData) applet.vtData.elementAt(i)).bytesOut, i, BYTESOUT_COL);
                applet.newContentPane.table.setValueAt(((VTData) applet.vtData.elementAt(i)).sockets, i, SOCKETS_COL);
            }
        }
    }
}
