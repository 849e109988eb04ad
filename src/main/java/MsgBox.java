/*
 * Caja de mensaje modal sobre el Frame que recibe. El constructor no vuelve hasta que se cierra.
 * Con bPregunta false muestra un boton OK; con true muestra Si y No, y solo Si pone id a true.
 * Los textos de los botones salen de Languages.txtMsgBox segun iIdioma.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MsgBox extends Dialog implements ActionListener {
    /**
     * True only when the Yes button of a question closed the box; No, OK and closing the window
     * leave it false.
     */
    public boolean id = false;

    public MsgBox(Frame parent, String sTexto, boolean bPregunta, int iIdioma) {
        super(parent, parent.getTitle(), true);
        setLayout(new BorderLayout());
        // Label's preferred size fits the whole text, so pack() shows a long sentence in full.
        add(new Label(sTexto, Label.CENTER), BorderLayout.CENTER);
        Panel panelBotones = new Panel(new FlowLayout());
        Button btnSi = new Button(Languages.txtMsgBox[bPregunta ? 1 : 0][iIdioma]);
        btnSi.setActionCommand(bPregunta ? "SI" : "OK");
        btnSi.addActionListener(this);
        panelBotones.add(btnSi);
        if (bPregunta) {
            Button btnNo = new Button(Languages.txtMsgBox[2][iIdioma]);
            btnNo.addActionListener(this);
            panelBotones.add(btnNo);
        }
        add(panelBotones, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(parent);
        // Modal: blocks here until a button or the window's close box disposes the box.
        setVisible(true);
        // Every caller hands in a new hidden Frame of its own: it goes with the box.
        parent.dispose();
    }

    public void actionPerformed(ActionEvent e) {
        id = e.getActionCommand().equals("SI");
        dispose();
    }
}
