/*
 * Holds an activity, the selections, two buttons and a label, and passes them unchanged to
 * JourneyActivity.runWithViews whenever the Runnable runs.
 */
package cz.telletix.ranni;

import android.widget.Button;
import android.widget.TextView;

public final class JourneyActivityTask implements Runnable {
    public final JourneyActivity activity; public final WhenSelection[] selections; public final Button button; public final Button secondButton; public final TextView label;
    public JourneyActivityTask(JourneyActivity activity, WhenSelection[] selections, Button button, Button secondButton, TextView label) { this.activity = activity; this.selections = selections; this.button = button; this.secondButton = secondButton; this.label = label; }
    @Override
    public final void run() { JourneyActivity.runWithViews(activity, selections, button, secondButton, label); }
}
