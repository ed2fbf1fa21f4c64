/*
 * A Swing tree renderer that picks the icon, text colour and font for each node. The constructor
 * loads the icons into static fields once, and all instances share them. A FileStatusTreeNode gets
 * its icon from its object type and computed status, its colour from its file type, and
 * strikethrough when flag 1 is set. Any other node gets the profile icon.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FolderTreeCellRenderer extends DefaultTreeCellRenderer {
    private static ImageIcon folderUncheckedIcon = null;
    private static ImageIcon folderCheckedIcon = null;
    private static ImageIcon folderPartialIcon = null;


    private static ImageIcon fileCheckedIcon = null;
    private static ImageIcon fileUncheckedIcon = null;
    private static ImageIcon filePartialIcon = null;

    private static ImageIcon profileIcon = null;

    private static ImageIcon pluginCheckedIcon = null;
    private static ImageIcon pluginUncheckedIcon = null;
    private static ImageIcon pluginPartialIcon = null;

        private static Color greenColor = new Color( 0, 128, 0 );

    private static Font defaultFont = null;

    public FolderTreeCellRenderer() {
	// The null check on folderUncheckedIcon decides whether to load. If loading throws after this
	// icon is set, the rest stay null and are not retried. The exception is logged.
	if ( folderUncheckedIcon == null ) {
	    try {
		folderUncheckedIcon = new ImageIcon( loadImageUrl( "images/folderUnChecked.gif" ) );
		folderCheckedIcon = new ImageIcon( loadImageUrl( "images/folderChecked.gif" ) );
		fileCheckedIcon = new ImageIcon( loadImageUrl( "images/fileChecked.gif") );
		fileUncheckedIcon = new ImageIcon( loadImageUrl( "images/fileUnchecked.gif") );
		folderPartialIcon = new ImageIcon( loadImageUrl( "images/folderPartial.gif") );
		filePartialIcon = new ImageIcon( loadImageUrl( "images/filePartial.gif") );

		pluginCheckedIcon = new ImageIcon( loadImageUrl( "images/pluginChecked.gif") );
		pluginUncheckedIcon = new ImageIcon( loadImageUrl( "images/pluginUnchecked.gif") );
		pluginPartialIcon = new ImageIcon( loadImageUrl( "images/pluginChecked.gif") );

		profileIcon = new ImageIcon( loadImageUrl( "images/profile.gif" ));
	    } catch ( Exception e ) {
			LoggingFW.log(40000, this, e.getMessage(), e);
	    }
	}
    }

    /**
     * Looks for the image on disk first, then on the class path.
     */
    private URL loadImageUrl( String imagePath ) {
	// A relative path is resolved against the working directory, so a file found there takes
	// precedence over the class path resource. If converting it to a URL fails, the class path is
	// used. The result is null when neither source has the image.
	File candidate = new File( imagePath );
	if ( candidate.exists() ) {
	    try {
		return candidate.toURI().toURL();
	    }
	    catch ( Throwable e ) {}
	}

	return getClass().getClassLoader().getResource( imagePath );
    }

    @Override
    public Component getTreeCellRendererComponent(JTree jTree, Object checkNode, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
	// The superclass sets the text and the default icon and colours. The code below then overrides
	// them.
	super.getTreeCellRendererComponent( jTree, checkNode, isSelected, isExpanded, isLeaf, row, hasFocus );

	if ( hasFocus || isSelected ) {
	    setForeground( java.awt.Color.white );
	}
	else {
	    setForeground( java.awt.Color.black );
	}

	// The plain-style default font comes from the first cell rendered and is kept in a static
	// field, so every renderer instance shares it.
	if ( defaultFont == null ) {
	    defaultFont = getFont().deriveFont( Font.PLAIN );
	}

	if (checkNode instanceof FileStatusTreeNode) {
	    FileStatusTreeNode node = (FileStatusTreeNode) checkNode;

	    // Object type: 0 = file, 1 = folder, 2 = plugin. Status: 1 = unchecked, 2 = partial, else checked.
	    if (node.getObjectType() == 0) {
		if (node.getComputedStatus() == 1) {
		    setIcon( fileUncheckedIcon );
		}
		else if ( node.getComputedStatus() == 2 ) {
		    setIcon( filePartialIcon );
		}
		else {
		    setIcon( fileCheckedIcon );
		}
	    }
	    else if (node.getObjectType() == 1) {
		if (node.getComputedStatus() == 1) {
		    setIcon( folderUncheckedIcon );
		}
		else if ( node.getComputedStatus() == 2 ) {
		    setIcon( folderPartialIcon );
		}
		else {
		    setIcon( folderCheckedIcon );
		}
	    }
	    else if (node.getObjectType() == 2) {
		if (node.getComputedStatus() == 1) {
		    setIcon( pluginUncheckedIcon );
		}
		else if ( node.getComputedStatus() == 2 ) {
		    setIcon( pluginPartialIcon );
		}
		else {
		    setIcon( pluginCheckedIcon );
		}
	    }

	    // File-type colours apply only to cells that are neither focused nor selected, so
	    // highlighted text stays white. Type 4 is red, type 3 is dark green (0,128,0) and type 2
	    // is blue. Any other type stays black.
	    if ( !hasFocus && !isSelected ) {
		if ( node.getFileType() == 4 ) {
		    setForeground( Color.red );
		}
		else if ( node.getFileType() == 3 ) {
		    setForeground( greenColor );
		}

		if ( node.getFileType() == 2 ) {
		    setForeground( Color.blue );
		}
	    }

	    // The renderer component is reused for every cell, so each branch sets the font
	    // explicitly. Otherwise strikethrough from one cell would carry over to the next.
	    if ( node.hasFlag( 1 )) {
        Map<TextAttribute,Object> hashtable = new Hashtable<TextAttribute,Object>();
        hashtable.put(TextAttribute.STRIKETHROUGH,TextAttribute.STRIKETHROUGH_ON);
        setFont(getFont().deriveFont(hashtable));
	    }
	    else {
		setFont( defaultFont );
	    }
	}
	else {
	    setIcon( profileIcon );
	    setFont( defaultFont );
	}

	// One component is returned for every cell, and Swing paints it with the state set above.
	return this;
    }

}
