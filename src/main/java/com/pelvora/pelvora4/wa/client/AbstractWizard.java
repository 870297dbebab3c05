/*
 * Base GWT view for a multi-step wizard that shows one step panel at a time inside a decorated
 * frame, under a heading and above a button bar with cancel on the left and back, next and help on
 * the right. Subclasses give the step count, titles and help id, fill each step's panel through
 * addPanel from initSteps, and decide in runStep whether moving to a step may go ahead. init must
 * run before any step change, because setStep uses the title, panels and buttons it builds.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;

public abstract class AbstractWizard extends BaseView {

    private DecoratorPanel   action_p;
    private Panel[]          action_vp;
    private HTML             title;
    private Button           cancel_button, back_button;
    protected Button         next_button;
    private ClickHandler     backHandler;
    /**
     * One-based number of the step on screen; the panel for step n sits at action_vp[n-1].
     */
    private int              current_step;


    public AbstractWizard(final ClickHandler backHandler) {
        this.backHandler = backHandler;
    }


    protected void init() {

        action_p = new DecoratorPanel();
        // The array is sized before initSteps so addPanel has slots to fill; setStep(1) below
        // reads slot 0, so initSteps must add step 1's panel.
        action_vp = new Panel[getSteps()];
        initSteps();

        VerticalPanel main_vp = new VerticalPanel();
        main_vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
        main_vp.setSpacing(5);

        title = new HTML();
        main_vp.add(title);

        main_vp.add(action_p);

        final DockPanel panel = new DockPanel();
        panel.setWidth("100%");
        panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);

        final HorizontalPanel hp = new HorizontalPanel();
        hp.setSpacing(5);
        this.cancel_button = createButton(Resources.MSG.cancel());
        hp.add(cancel_button);

        panel.add(hp, DockPanel.WEST);

        final HorizontalPanel buttonPanel = new HorizontalPanel();
        buttonPanel.setSpacing(5);
        buttonPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        this.back_button = createButton(Resources.MSG.back());
        buttonPanel.add(back_button);

        next_button = createButton(Resources.MSG.next());
        buttonPanel.add(next_button);

        buttonPanel.add(createHelpButton(getHelpId()));

        panel.add(buttonPanel, DockPanel.EAST);
        main_vp.add(panel);

        // Runs after the buttons exist, since setStep sets their text and enabled state.
        setStep(1);
        initWidget(main_vp);
    }


    protected abstract String getHelpId();
    protected abstract int getSteps();
    protected abstract void initSteps();
    protected abstract String getTitle(int step, int total);
    protected abstract boolean runStep(int step);
    protected abstract void finishStep();


    protected void addPanel(final int step, final Panel panel) {
        // With 3 steps, step 1 goes to slot 0 and step 3 to slot 2; a step outside 1..getSteps()
        // throws ArrayIndexOutOfBoundsException.
        action_vp[step-1] = panel;
    }


    protected void setStep(final int step) {
        current_step = step;
        title.setHTML("<h2>" + getTitle(current_step, getSteps()) + "</h2>");
        action_p.clear();
        action_p.add(action_vp[current_step-1]);
        // On the last step the next button reads finish, and a click on it then calls finishStep.
        if (current_step == getSteps()) {
            next_button.setText(Resources.MSG.finish());
        } else {
            next_button.setText(Resources.MSG.next());
        }
        next_button.setEnabled(true);
        // Back is off only on step 1.
        back_button.setEnabled(current_step!=1);
    }


    protected boolean skipStep() {
        current_step++;
        // Moves current_step on by one without showing it, then runs the step after that: from
        // step 2, current_step becomes 3 and runStep gets 4.
        return runStep(current_step+1);
    }


    @Override
    public void onClick(final ClickEvent event) {
        if (event.getSource() == cancel_button) {
            backHandler.onClick(event);

        } else if (event.getSource() == next_button) {
            if (current_step<getSteps()) {
                // runStep gets the target step; false leaves the wizard on the current step.
                if (runStep(current_step+1)) {
                    setStep(current_step+1);
                }
            } else {
                finishStep();
            }

        } else if (event.getSource() == back_button) {
            if (current_step > 1) {
                setStep(current_step-1);
            }
        }
    }


    protected void closeWizard() {
        // Takes the same exit as cancel, but hands backHandler a null event.
        backHandler.onClick(null);
    }
}
