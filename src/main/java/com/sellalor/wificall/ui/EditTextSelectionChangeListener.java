package com.sellalor.wificall.ui;

/**
 * This interface must be implemented by objects that want to modify what happens
 * when selection changes in an EditText.
 */
public interface EditTextSelectionChangeListener {
    /*
     * This method is invoked when the selection of the text in an EditText changes
     * 
     * param: selectionStart Starting index of the currently selected text
     * param: selectionEnd End index of the currently selected text
     */
    public void onTextSelectionChange(int selectionStart, int selectionEnd);   
}
