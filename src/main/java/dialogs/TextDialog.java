/*
 * Builds a dialog with a scrolling text area over a bottom strip holding one button that hides the
 * dialog. Callers fill in the text and can relabel the button after construction.
 */
package dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Displays a piece of text in a scrollable dialog with a close button.
 */
public class TextDialog extends javax.swing.JDialog {

    private JPanel contentPanel = new JPanel();
    private JTextArea textArea = new JTextArea(); 
    private JButton closeButton = new JButton("Close");
            
    public TextDialog( Frame owner, String title, boolean modal ){
        super( owner, title, modal ) ;
        
        contentPanel.setLayout( new BorderLayout() ) ;
        JScrollPane scroller = new JScrollPane( textArea ) ;
          JPanel bottomPanel = new JPanel() ;
        bottomPanel.setPreferredSize( new Dimension( 10, 30 ) );
        
        // This preferred size is what pack uses, giving 400 by 300 for the text plus the 30-pixel
        // bottom strip.
        scroller.setPreferredSize( new Dimension( 400, 300 ));
        closeButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the same dialog can be shown again with new text.
                setVisible( false ) ;
            }
        });
        contentPanel.add( scroller, BorderLayout.CENTER ) ;
        contentPanel.add( bottomPanel, BorderLayout.SOUTH ) ;  
        bottomPanel.add( closeButton );
        add( contentPanel );
        pack();
        // Runs after pack so the final size is known when centering over the owner.
        setLocationRelativeTo( owner );
    }

    public void setButtonText( String str ){
        closeButton.setText( str );
    }
    
    public void setText( String str ){
        textArea.setText( str );
    }
}
