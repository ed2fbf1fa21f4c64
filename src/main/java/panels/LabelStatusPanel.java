/*
 * Lays out a status bar with a bold left label filling the width and a fixed 180-pixel right
 * section holding an etched message label beside a 70-pixel value label. The message may be set
 * from any thread through setMessageSafe, while the left-text setters change the label directly on
 * the calling thread.
 */
package panels;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * This class represents a customized panel that can be used as a status bar
 * and other similar components in the application
 * 
 */
public class LabelStatusPanel extends javax.swing.JPanel {
    private BorderLayout mainLayout = new BorderLayout();
    private JLabel leftLabel = new JLabel();
    private JLabel valueLabel = new JLabel();
    private JPanel rightPanel = new JPanel();
    private BorderLayout rightLayout = new BorderLayout();
    private JLabel messageLabel = new JLabel();

    public LabelStatusPanel() {
        setPreferredSize( new Dimension( 10, 20 ) ) ;
        // Layout errors are printed and construction still completes, possibly with a partly built
        // panel.
        try {
            initialize();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void initialize() throws Exception {
        leftLabel.setText( " " );
        leftLabel.setFont( new java.awt.Font( "Dialog", java.awt.Font.BOLD, 10 ) );
        this.setLayout(mainLayout);
        valueLabel.setPreferredSize( new Dimension( 70, 10 ) );
        rightPanel.setLayout( rightLayout ) ;
        rightPanel.setPreferredSize( new Dimension( 180, 14 ) );
        messageLabel.setFont( new java.awt.Font( "Dialog", java.awt.Font.BOLD, 10 ) );
        messageLabel.setText( "    " );
        this.add(leftLabel, BorderLayout.CENTER);
        this.add(rightPanel, BorderLayout.EAST);
        rightPanel.add(valueLabel, BorderLayout.EAST);
        rightPanel.add(messageLabel, BorderLayout.CENTER);
        
        messageLabel.setBorder( new EtchedBorder() ) ;
    
    }
        
    public void setMessageSafe( String txt ){
        // Copied into a final local so the anonymous Runnable can capture it.
        final String tmpTxt = txt ;
        // Update the label on the event dispatch thread, whichever thread calls this
        Runnable r = new Runnable(){
            public void run(){
                messageLabel.setText( tmpTxt ) ;
            }
        } ;
        // Runs at once when already on the event dispatch thread, so the label is updated before
        // the call returns; otherwise the update is queued.
        if( SwingUtilities.isEventDispatchThread() ){
            ( r ).run();
        } else {
            SwingUtilities.invokeLater( r ) ;
        }
    }

    /**
     * Unlike setMessageSafe, this does not switch threads, so call it from the event dispatch
     * thread.
     */
    public void setLeftText( String txt ){
        leftLabel.setText( txt ) ;
    }

    public void setLeftMessage(String txt) {
      setLeftText(txt);
    }

}
