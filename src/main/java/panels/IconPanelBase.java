package panels;

import javax.swing.JPanel;

/**
 * Base of the small cards that show an icon; subclasses paint the icon.
 */
public class IconPanelBase extends JPanel
{
}
