/*
 * Dialog listing contracts by ID and name; clicking a name cell records that contract as the
 * selection and closes the dialog, while the cancel button closes it without changing the
 * selection. Callers read the choice through getSelected, which stays null until a name cell is
 * clicked.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_contract;

import java.util.List;

public class SelectContractDlg extends PelvoraDialog {

    private List<obj4_contract> list;
    private Grid table;
    private obj4_contract selected;
    private Button cancelButton;

    public SelectContractDlg(List<obj4_contract> result) {
        list = result;
        setText(Resources.MSG.customer_select());

        // list must be assigned before this call, because createTable sizes the grid from it.
        table = createTable();
        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(3);
        vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        ScrollPanel panel = new ScrollPanel(table);
        panel.setWidth("300px");
        panel.setHeight("200px");
        vp.add(panel);
        
        cancelButton = createButton(Resources.MSG.cancel());
        vp.add(cancelButton);
        add(vp);
    }

    public Grid createTable() {
        int i;
        // One header row plus one row per contract.
        Grid grid = new PelvoraGrid(list.size() + 1, 2);
        grid.setBorderWidth(1);

        grid.setWidth("100%");
        grid.setWidget(0, 0, createBoldLabel("ID"));
        grid.setWidget(0, 1, createBoldLabel(Resources.MSG.customer_name()));
        grid.getCellFormatter().setWidth(0, 0, "60px");
        grid.getRowFormatter().addStyleName(0, "elementTable_H");
        grid.addStyleName("elementTable_A");

        grid.setCellPadding(3);
        grid.setCellSpacing(0);
        i = 1;
        for (obj4_contract obj : list) {
            grid.setWidget(i, 0, createLabel("" + obj.getId()));
            grid.setWidget(i, 1, createLabel(obj.getName()));
            i++;
        }
        grid.addClickHandler(this);

        return grid;
    }

    @Override
    public void onClick(ClickEvent event) {
        if (event.getSource() == table) {
            HTMLTable.Cell c = table.getCellForEvent(event);
            if (c == null) {
                return;
            }
            int i = c.getRowIndex();
            int j = c.getCellIndex();
            // Clicks on the header row or the ID column are ignored, so only a name cell selects a
            // contract.
            if (i == 0 || j == 0) {
                return;
            }
            // Rejects rows beyond the list; grid row i maps to list.get(i - 1).
            if (list.size() < i) {
                return;
            }
            selected = list.get(i - 1);
            hide();
        } else if (event.getSource() == cancelButton) {
            // Leaves selected as it was, which is null unless a contract was clicked earlier.
            hide();
        }
    }

    public obj4_contract getSelected() {
        return selected;
    }

}
