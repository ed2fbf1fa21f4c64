/*
 * Shows a status bar with a message label on the left and, on the right, a progress bar of free
 * heap beside a label of allocated heap. A Swing timer started in initialize refreshes both each
 * second for the life of the panel, reusing one StringBuffer for the text. Messages are set
 * directly with setMessage or showMessage.
 */
package panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * This class represents a customized panel that can be used as a status bar
 * and other similar components in the application
 * 
 */
public class MemoryStatusPanel extends javax.swing.JPanel {
    private BorderLayout mainLayout = new BorderLayout();
    private JLabel messageLabel = new JLabel();
    /**
     * Refresh period in milliseconds.
     */
    private final int updateInterval = 1000;
    private StringBuffer buffer = new StringBuffer( 512 );
    private JProgressBar memoryBar = new JProgressBar();
    private JPanel rightPanel = new JPanel();
    private BorderLayout rightLayout = new BorderLayout();
    private JLabel memoryLabel = new JLabel();
    private Timer refreshTimer = null ;
    private String freeText = "free";
    private String allocatedText = "allocated";

    public MemoryStatusPanel() {
        setPreferredSize( new Dimension( 10, 20 ) ) ;
        try {
            initialize();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void initialize() throws Exception {
        messageLabel.setText( " " );
        messageLabel.setFont( new java.awt.Font( "Dialog", java.awt.Font.BOLD, 10 ) );
        this.setLayout(mainLayout);
        memoryBar.setPreferredSize( new Dimension( 70, 10 ) );
        rightPanel.setLayout( rightLayout ) ;
        rightPanel.setPreferredSize( new Dimension( 180, 14 ) );
        memoryLabel.setFont( new java.awt.Font( "Dialog", java.awt.Font.BOLD, 10 ) );
        memoryLabel.setText( "    " );
        this.add(messageLabel, BorderLayout.CENTER);
        this.add(rightPanel, BorderLayout.EAST);
        rightPanel.add(memoryBar, BorderLayout.EAST);
        rightPanel.add(memoryLabel, BorderLayout.CENTER);
        
        refreshTimer = new javax.swing.Timer( updateInterval, new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                updateMemory() ;
            }
        });
        // The timer fires its listener on the event dispatch thread, so updateMemory may touch the
        // components directly.
        refreshTimer.start() ;
        memoryBar.setStringPainted(true);
    }
        
    public void setMessage( String txt ){
        messageLabel.setText( txt ) ;
    }

    public void showMessage(String txt) {
      setMessage(txt);
    }

    private void updateMemory(){
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        buffer.setLength( 0 ) ;
        // The percentage is taken against the JVM's current heap, not its maximum: 64 MiB free of
        // 256 MiB total gives "25% free". Multiplying by 100 in long arithmetic keeps it from
        // overflowing.
        buffer.append( ( (int)( ( freeMem * 100 ) / totalMem ) ) ).append( "% " ).append( freeText ) ;
        // Scaled to kilobytes so byte counts fit the bar's int range: 268435456 total bytes gives
        // a maximum of 262144.
        memoryBar.setMaximum( (int)( totalMem / 1024 ) ) ;
        memoryBar.setValue( (int)( freeMem / 1024 ) ) ;
        memoryBar.setString( buffer.toString() );
        buffer.setLength( 0 ) ;
        // Divides by 1024000, so 268435456 bytes shows as 262 MB.
        buffer.append( allocatedText ).append( " " ).append( (int)( totalMem / 1024000 ) ).append( " MB" );
        memoryLabel.setText( buffer.toString() );
    }
}
