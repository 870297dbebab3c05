/*
 * Shows a dialog for writing a new message to a contract, or for reading an existing message
 * thread and then replying or changing its status. The constructor builds the form, with extra
 * history rows and a taller layout when id is positive, and then calls loadMessage. loadMessage
 * either creates an empty Message or fetches the stored one and fills the topic, history and
 * in-process checkbox from the server reply. onClick uses the typed text and the uploader to
 * decide whether to send a message, only update the status, or just close. Both server calls share
 * messageCallback, whose success closes the dialog and notifies the UpdateHandler.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.UpdateHandler;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Date;

public class MessageDlg extends PelvoraDialog {
    
    private Button applyButton;
    private Button cancelButton;
    
    private TextBox topicField;
    private HTML historyField;
    private TextArea messageField;
    private TextBox receiverField;
    
    /**
     * Null while an existing message is still loading. For a new message it is an empty Message
     * that onClick fills and sends itself. For a reply it is the parent, whose id and status drive
     * onClick.
     */
    private Message message;
    private Webadmin wa;
    /**
     * Supplies the receiver name shown in the form, and the contract id and name copied onto
     * outgoing messages and status updates.
     */
    protected obj4_contract contract;
    /**
     * Shared by sendMessage and updateMessageStatus, so both end the same way: on success the
     * dialog hides and the update handler is told, and on failure the dialog stays open.
     */
    private AsyncCallback<Void> messageCallback;
    
    /**
     * Only created when composing a new message (id <= 0). It stays null for an existing one,
     * which onClick checks before reading it.
     */
    private CheckBox sendAllBox;
    private Label messageLabel;
    private CheckBox inProcessBox;
    /**
     * onClick treats a true getStatus() as enough to send even when the text is empty, and then
     * copies the trimmed getName() into the attachment name.
     */
    private Uploader uploader;

    /**
     * Static, so every dialog shares one pattern (day.month.year with 24-hour time) for the sender
     * dates in the history.
     */
    private static DateTimeFormat format = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
    
    /**
     * A positive id opens the stored message with its history. Zero or a negative id composes a
     * new message, addressed to the contract unless send-all is ticked.
     */
    public MessageDlg(Webadmin wa, int id, obj4_contract contract, final UpdateHandler updateHandler)
    {
        this.wa = wa;
        this.contract = contract;
        
        setText(id > 0 ? Resources.MSG.message_title() : Resources.MSG.message_new());
        
        DockPanel main = new DockPanel();
        main.setSpacing(10);
        main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

        HorizontalPanel hp = new HorizontalPanel();
        hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        hp.setSpacing(10);
        applyButton = createButton(Resources.MSG.ok());
        hp.add(applyButton);
        cancelButton = createButton(Resources.MSG.cancel());
        hp.add(cancelButton);

        main.add(hp, DockPanel.SOUTH);
        
        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(0);
        // The extra height for an existing message makes room for the history label and its 250px
        // scroll area.
        String h = id > 0 ? "400px" : "200px";
        vp.setSize("700px", h);
        
        FlexTable table = new FlexTable();
        table.setWidth("100%");
        table.setCellPadding(0);
        table.setCellSpacing(0);
        vp.add(table);
        
        // Rows shift with id. A new message uses rows 0 to 4 (receiver, topic, text label, text,
        // attachment), while an existing one inserts two history rows and ends at row 6.
        int row = 0;        
        table.setWidget(row, 0, createBoldLabel(Resources.MSG.receiver()));
        table.getColumnFormatter().setWidth(0, "80px");
        receiverField = createTextBox();
        receiverField.setWidth("100%");
        // Display only, since outgoing messages take the receiver from contract and not from this
        // field.
        receiverField.setEnabled(false);
        receiverField.setText(contract.getName());
        table.setWidget(row, 1, receiverField);
        if(id <= 0){
            sendAllBox = new CheckBox(Resources.MSG.send_all());
            sendAllBox.setStyleName("plainText");
            table.setWidget(row, 2, sendAllBox);
        }
        row++;
        
        table.setWidget(row, 0, createBoldLabel(Resources.MSG.topic()));
        // Spanning columns 1 and 2 lets the topic box fill the column that the send-all checkbox
        // uses in the row above.
        table.getFlexCellFormatter().setColSpan(row, 1, 2);
        topicField = createTextBox();
        topicField.setWidth("100%");
        // Editable only for a new message. For an existing one loadMessage fills it and onClick
        // never reads it.
        topicField.setEnabled(id <= 0);
        table.setWidget(row++, 1, topicField);
        
        if(id > 0){
            table.getFlexCellFormatter().setColSpan(row, 0, 2);
            table.setWidget(row++, 0, createBoldLabel(Resources.MSG.message_history()));
            historyField = createHTML("");
            ScrollPanel scroller = new ScrollPanel(historyField);
            scroller.setSize("100%", "250px");
            HorizontalPanel hp1 = new HorizontalPanel();
            hp1.setWidth("100%");
            hp1.addStyleName("borderField");
            hp1.setSpacing(4);
            hp1.add(scroller);
            // Three columns so the history spans the full table width, including the send-all
            // column.
            table.getFlexCellFormatter().setColSpan(row, 0, 3);
            table.setWidget(row++, 0, hp1);
        }

        messageLabel = createBoldLabel(Resources.MSG.message_text());
        table.setWidget(row++, 0, messageLabel);
        messageField = new TextArea();
        messageField.setStyleName("plainText");
        messageField.setWidth("100%");
        messageField.setHeight("80px");
        table.getFlexCellFormatter().setColSpan(row, 0, 3);
        table.setWidget(row++, 0, messageField);
        // hp is reused for the attachment row; the button panel it held is already docked in main.
        hp = new HorizontalPanel();
        
        table.getFlexCellFormatter().setColSpan(row, 0, 3);
        uploader = new Uploader(); //uploader for attached file
        uploader.setTitle(Resources.MSG.attach_file());
        hp.add(uploader.getForm());
        
        inProcessBox = new CheckBox(Resources.MSG.message_process());
        inProcessBox.setStyleName("plainText");
        hp.add(inProcessBox);
        
        // This is the last row, so row is not advanced.
        table.setWidget(row, 0, hp);

        main.add(vp, DockPanel.CENTER);

        add(main);
        
        messageCallback = new AsyncCallback<Void>() {
            public void onFailure(Throwable caught)
            {
                new WebadminExceptionHandler(caught);
            }

            @Override
            public void onSuccess(Void result){
                // Hides the dialog before notifying the handler, and null is passed as the update
                // argument.
                hide();
                updateHandler.onUpdate(null);
            }

        };
        
        // Runs last because its reply handler writes into topicField, historyField, messageLabel
        // and the other widgets created above.
        loadMessage(id);
    }

    /**
     * For an existing id the message field stays null until the server replies; a click on OK
     * before then is ignored in onClick.
     */
    private void loadMessage(int id){
        if(id > 0){
            wa.n4Svc.getMessage(id, new AsyncCallback<Message>() {
                @Override
                public void onFailure(Throwable caught) {
                    new WebadminExceptionHandler(caught);
                }

                @Override
                public void onSuccess(Message result) {
                    message = result;
                    topicField.setText(message.getTopic());
                    historyField.setHTML(getHistory(message));
                    // When the message cannot be answered, the reply inputs are hidden and the
                    // checkbox is locked, but the checkbox still shows the current status.
                    if ( !message.getCanAnswer() ){
                        messageLabel.setVisible(false);
                        messageField.setVisible(false);
                        uploader.getForm().setVisible(false);
                        inProcessBox.setEnabled(false);
                    }
                    // Status 4 is the value this dialog pairs with the in-process checkbox, and
                    // onClick compares the box against it to decide on a status change.
                    inProcessBox.setValue(message.getStatus() == 4);
                }
            });
        }else
            message = new Message();
    }

    /**
     * Builds the thread as HTML: the loaded message first, then each child in list order. A null
     * or empty child list yields only the first entry.
     */
    private String getHistory(Message m){
        StringBuilder sb = new StringBuilder();
        addMessageText(sb, m);
        if(m.getChilds() != null && m.getChilds().size() > 0){
            for(Message mess : m.getChilds()){
                addMessageText(sb, mess);
            }
        }
        return sb.toString();
    }

    /**
     * Appends one entry: a blue header with the localized from label, the escaped sender and the
     * send date, then the text, an optional attachment link and a separator line.
     */
    protected void addMessageText(StringBuilder sb, Message mess){
        sb.append("<p style=\"color:blue\" >").append(Resources.MSG.message_from());
        // A null sender leaves the header with just the label and the date.
        sb.append(mess.getSender()!=null ? SafeHtmlUtils.htmlEscape(mess.getSender()) : "");
        sb.append(" ").append(format.format(mess.getSendDate()));
        sb.append("</p>");
        String text = mess.getText();
        if(text != null)
            text = SafeHtmlUtils.htmlEscape(text).replaceAll("\n", "<br>");
        sb.append("<p>").append(text).append("</p>");
        // The link is added only for a non-empty attachment name. It carries the message id as the
        // query value, and the name appears only as escaped link text.
        if(mess.getAttachName() != null && mess.getAttachName().length()>0){
            sb.append("<p>").append(Resources.MSG.message_attach()).append("&nbsp;&nbsp;")
                .append("<a href=\"/gwt/run?messageAttach=").append(mess.getId()).append("\" >")
                .append(SafeHtmlUtils.htmlEscape(mess.getAttachName())).append("</a>").append("</p>");
        }
        
        // Every entry, including the last, ends with a separator.
        sb.append("<hr color=\"grey\" width=\"95%\" >");
    }
    
    
    @Override
    public void onClick(ClickEvent event)
    {
        if (event.getSource() == cancelButton)
        {
            hide();
        }else if (event.getSource() == applyButton){
            // Ignores OK until loadMessage has set message, since both branches below read it.
            if(message == null)
                return;
            String messageText = messageField.getText();
            // Sends when there is text or the uploader reports a file; otherwise only a status
            // change is considered.
            if( (messageText != null && messageText.length() > 0)
                    || uploader.getStatus() ){ 
                Message newMessage;
                // A non-positive id marks the locally created Message of a new conversation, which
                // is filled in place and sent itself.
                if(message.getId() <= 0){
                    newMessage = message;
                    newMessage.setTopic(topicField.getText());
                    // A blank or whitespace-only topic stops here with an alert, leaving the
                    // dialog open and nothing sent.
                    if(newMessage.getTopic() == null || newMessage.getTopic().trim().length() == 0){
                        Window.alert(Resources.MSG.topic_not_specified());
                        return;
                    }
                    // With send-all ticked, contract id and receiver stay unset on the outgoing
                    // message.
                    if( sendAllBox == null || !sendAllBox.getValue() ){
                        newMessage.setContractId(contract.getId());
                        newMessage.setReceiver(contract.getName());
                    }
                }else{
                    // A reply is a fresh Message linked through parentId to the loaded one and
                    // always addressed to this contract. Its topic is not set here.
                    newMessage = new Message();
                    newMessage.setParentId(message.getId());
                    newMessage.setContractId(contract.getId());
                    newMessage.setReceiver(contract.getName());
                }
                newMessage.setSendDate(new Date());
                newMessage.setText(messageText);
                // Direction 0 is set on everything sent from this dialog, while the status branch
                // below compares the loaded message's lastDirection with 1.
                newMessage.setDirection(0);
                
                // ticked checkbox gives status 4, otherwise 0.
                if(inProcessBox.getValue() ) {
                    newMessage.setStatus(4);
                }else
                    newMessage.setStatus(0);
                
                if(uploader.getStatus())
                    newMessage.setAttachName(uploader.getName().trim());
                
                wa.n4Svc.sendMessage(newMessage, messageCallback);
            }else{
                // Status-only path: ticked and not 4 gives 4; unticked and 4 gives 2; status 0
                // whose last direction is 1 gives 2; otherwise the status is unchanged. For
                // example, status 0 with last direction 1 and the box unticked yields 2 and a
                // server update, while status 2 unticked stays 2 and the dialog just closes. A new
                // message with no text or file closes without sending.
                if(message.getId() > 0){
                    int newStatus = message.getStatus();
                    if(inProcessBox.getValue() && message.getStatus() != 4)
                        newStatus = 4;
                    else if(!inProcessBox.getValue() && message.getStatus() == 4)
                        newStatus = 2;
                    else if(message.getStatus() == 0 && message.getLastDirection() == 1){
                        newStatus = 2;
                    }
                    // The server is called only when the status actually changes, and the dialog
                    // then closes through messageCallback instead of here.
                    if(newStatus != message.getStatus())
                        wa.n4Svc.updateMessageStatus(new Integer[]{message.getId()}, newStatus,
                            contract.getId(), messageCallback);
                    else
                        hide();

                }else
                    hide();
            }
        }
    }

}
