/*
 * Gives dialog subclasses shared widget builders: buttons are styled and wired to the dialog
 * itself as click handler, while labels, text boxes, password boxes and HTML come from static
 * BaseView helpers.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

/**
 * Common base for pelvora dialog boxes.
 */
public abstract class PelvoraDialog extends DialogBox implements ClickHandler, StyleConst {

    protected Button createButton(String title) {
        return this.createButton(title, null);
    }

    /**
     * Every button built here registers this dialog as its ClickHandler, so the subclass's onClick
     * must tell buttons apart by event source; a null title or hint leaves the text or tooltip
     * unset.
     */
    protected Button createButton(String title, String hint) {
        final Button button = new Button();

        if (title != null) {
            button.setText(title);
        }

        button.setStyleName("navSmallButton");
        button.addClickHandler(this);

        if (hint != null) {
            button.setTitle(hint);
        }

        return button;
    }

    public Label createLabel(String text) {
        return BaseView.createLabel(text);
    }

    public Label createBoldLabel(String text) {
        return BaseView.createBoldLabel(text);
    }

    public TextBox createTextBox() {
        return createTextBox(null);
    }

    public TextBox createTextBox(String def) {
        return BaseView.createTextBox(def);
    }

    public TextBox createPassBox(String def) {
        return BaseView.createPassBox(def);
    }

    public HTML createHTML(String text) {
        return BaseView.createHTML(text);
    }
}
