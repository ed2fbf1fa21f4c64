/*
 * Draws each tree row from a FileTreeNodeFx: its text, the icon the node picks for its type and
 * state, and a text colour chosen by the node's file state.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState;

import javafx.scene.control.TreeCell;
import javafx.scene.paint.Color;

/**
 *  Used to set how each cell (or node) in the files tree is shown.
 */
public class FilesTreeCell<T> extends TreeCell<FileTreeNodeFx> {
    
    @Override
    public void updateItem(FileTreeNodeFx item, boolean empty) {
        // The base class must record the new item and empty flag first.
        super.updateItem(item, empty);

        // Cells are reused for other rows, so an empty cell must clear the text and icon and put
        // underline and colour back to their defaults.
        if (empty) {
            setText("");
            setGraphic(null);
            
            setUnderline(false);
            setTextFill(Color.BLACK);

        } else {
            setText(item.getData());
            if(item.getIv() != null){
                setGraphic(item.getIv());
            }
            
            // Excluded, unchanged and unknown states fall through to black.
            if(item != null && item.getfState() != null){
                if(item.getfState() == FileState.FS_NOT_ON_SERVER){
                    setTextFill(Color.BLUE);

                    
                } else if(item.getfState() == FileState.FS_NOT_ON_CLIENT){
                    setTextFill(Color.GREEN);
                
                } else if(item.getfState() == FileState.FS_MODIFIED){
                    setTextFill(Color.RED);
                    
                } else if(item.getfState() == FileState.FS_NO_ACCESS){
                    setTextFill(Color.LIGHTGRAY);

                } else {
                    
                    setTextFill(Color.BLACK);

                }
            }
        }
    } 
}
