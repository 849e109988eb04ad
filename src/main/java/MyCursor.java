/*
 * Cambia el cursor del contenedor del applet mientras dura una transferencia TFTP: WaitCursor pone
 * el cursor de espera y DefaultCursor devuelve el normal.
 */
import java.awt.Container;
import java.awt.Cursor;

public class MyCursor {
    /**
     * The applet's parent, given by init(); the cursor is set on it so it covers the whole applet.
     */
    private Container Contenedor;

    public MyCursor(Container c) {
        Contenedor = c;
    }

    public void WaitCursor() {
        Contenedor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void DefaultCursor() {
        Contenedor.setCursor(Cursor.getDefaultCursor());
    }
}
