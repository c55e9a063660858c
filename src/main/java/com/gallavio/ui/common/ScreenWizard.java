/*
 * Runs an ordered list of steps, each usually launching a screen for a result, and collects their
 * outputs in one shared status map. start resets the map and runs the first step. The host must
 * forward each onActivityResult to processActivityResult, which hands a matching result to the
 * step's completed callback and advances. A step may skip itself, or advance through WizardArgs
 * without waiting for a result. After the last step wizardCompleted receives the map, while a
 * failed mandatory step sends it to wizardAborted instead.
 */
package com.gallavio.ui.common;

import android.app.Activity;
import android.content.Intent;

import com.gallavio.functional.BiConsumer;
import com.gallavio.functional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allow to compose a list of Step instances needed to execute actions requiring intermediate requests.
 */
public class ScreenWizard {

    private List<Step> steps = new ArrayList<>();
    private Map<String,Object> wizardStatus = new HashMap<>();
    /**
     * -1 means no wizard is running; results arriving then are ignored.
     */
    private int currentStepIndex = -1;

    private final Consumer<Map<String,Object>> wizardCompleted;
    private final Consumer<Map<String,Object>> wizardAborted;

    public ScreenWizard(Consumer<Map<String,Object>> wizardCompleted, Consumer<Map<String,Object>> wizardAborted) {
        this.wizardCompleted = wizardCompleted;
        this.wizardAborted = wizardAborted;
    }

    public void addStep(final Step step) {
        steps.add(step);
    }

    /**
     * At least one step must be added first, since the first step is fetched by index.
     */
    public void start() {
        wizardStatus.clear();
        resetCurrentStep();
        executeNextStep();
    }

    private void executeNextStep() {
        currentStepIndex++;

        WizardArgs args = new WizardArgs(this);
        steps.get(currentStepIndex).execute.accept(args);

        // The skip flag is read only after execute returns, so setting it later has no effect.
        if(args.skipThisStep) {
            continueWizard();
        }
    }

    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentStepIndex == -1) {
            return;
        }

        Step step = getCurrentStep();
        if(step.screenRequestCode != requestCode) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            step.completed.accept(wizardStatus, data);
        } else if (step.isMandatory()){
            wizardAborted.accept(wizardStatus);
            return;
        }

        continueWizard();
    }

    private void continueWizard() {
        if (isWizardCompleted()) {
            wizardCompleted.accept(this.wizardStatus);
            currentStepIndex = -1;
        } else {
            executeNextStep();
        }
    }

    private boolean isWizardCompleted() {
        // True once the current step is the last one: with three steps, index 2 gives 2 >= 2.
        return currentStepIndex >= steps.size() -1;
    }

    private Step getCurrentStep() {
        if (currentStepIndex == -1 || currentStepIndex >= steps.size()) {
            throw new IndexOutOfBoundsException("Cannot get the current Step instance: index out of bounds");
        }

        return steps.get(currentStepIndex);
    }

    private void resetCurrentStep() {
        currentStepIndex = -1;
    }

    public static class WizardArgs {
        private ScreenWizard screenWizard;

        private boolean skipThisStep;

        public WizardArgs(ScreenWizard screenWizard) {
            this.screenWizard = screenWizard;
            this.skipThisStep = false;
        }

        public void skipThisStep(boolean skip) {
            this.skipThisStep = skip;
        }

        public Map<String,Object> getData(){
            return screenWizard.wizardStatus;
        }

        public void continueWizard() {
            screenWizard.continueWizard();
        }
    }

    public static class Step {

        private final BiConsumer<Map<String,Object>,Intent> completed;
        private final Consumer<WizardArgs> execute;
        private final int screenRequestCode;
        private final boolean isMandatory;

        public Step(final BiConsumer<Map<String,Object>,Intent> completed,
                    final Consumer<WizardArgs> execute,
                    final int screenRequestCode,
                    final boolean isMandatory) {
            this.completed = completed;
            this.execute = execute;
            this.screenRequestCode = screenRequestCode;
            this.isMandatory = isMandatory;
        }

        public boolean isMandatory(){
            return isMandatory;
        }
    }

}
