/*
 * Shows the tunnel list as a scrolling six-column table whose model reads straight from the Vector
 * of VTData rows passed in, so the table, the copy threads and the timer share the same objects.
 * The row count follows the Vector's size, each column maps to one VTData field, and setValueAt
 * replaces that field and fires a cell-update event so the view repaints.
 */
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class TableVT extends JPanel {
    static final long serialVersionUID = 0;
    private boolean DEBUG = false;
    public JTable table;

    public TableVT(Vector rowData) {
        super(new GridLayout(1, 0));
        table = new JTable(new MyTableModel(rowData));
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        // Only the first two columns get preferred widths; the other four keep the table's
        // default.
        table.getColumnModel().getColumn(0).setPreferredWidth(130);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane);
        table.doLayout();
    }

    class MyTableModel extends AbstractTableModel {
        static final long serialVersionUID = 0;
        private String[] columnNames = { "Local Port", "Remote Server", "Remote Port", "Bytes Out", "Bytes In", "Sockets" };
        public Vector rowData;

        public MyTableModel(Vector rowDataPtr) {
            rowData = rowDataPtr;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rowData.size();
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * Columns 0 to 5 map to localPort, remoteAddress, remotePort, bytesIn, bytesOut and
         * sockets in that order; any other index falls back to localPort.
         */
        public Object getValueAt(int row, int col) {
			if (col == 0)
				return ((VTData) rowData.elementAt(row)).localPort;
			else if (col == 1)
				return ((VTData) rowData.elementAt(row)).remoteAddress;
			else if (col == 2)
				return ((VTData) rowData.elementAt(row)).remotePort;
			else if (col == 3)
				return ((VTData) rowData.elementAt(row)).bytesIn;
			else if (col == 4)
				return ((VTData) rowData.elementAt(row)).bytesOut;
			else if (col == 5)
				return ((VTData) rowData.elementAt(row)).sockets;
            return ((VTData) rowData.elementAt(row)).localPort;
        }

        /**
         * value must match the field's type (String, Integer or Long) or the cast throws
         * ClassCastException; an out-of-range col changes nothing but still fires the event.
         */
        public void setValueAt(Object value, int row, int col) {
            if (DEBUG) {
                System.out.println("Setting value at " + row + "," + col + " to " + value 
                                   + " (an instance of " 
                                   + value.getClass() + ")");
            }

			if (col == 0)
				((VTData) rowData.elementAt(row)).localPort = (String)value;
			else if (col == 1)
				((VTData) rowData.elementAt(row)).remoteAddress = (String)value;
			else if (col == 2)
				((VTData) rowData.elementAt(row)).remotePort = (Integer)value;
			else if (col == 3)
				((VTData) rowData.elementAt(row)).bytesIn = (Long)value;
			else if (col == 4)
				((VTData) rowData.elementAt(row)).bytesOut = (Long)value;
			else if (col == 5)
				((VTData) rowData.elementAt(row)).sockets = (Integer)value;
            fireTableCellUpdated(row, col);
        }
    }
}
