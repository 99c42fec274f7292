/*
 * Logs a message with a clicked button's id and text, then passes the click on to an optional
 * delegate listener.
 */
package bugfender;

import android.view.View;
import android.widget.Button;

public final class ButtonClickLogger implements View.OnClickListener {
    public final LogWriter logger;
    public View.OnClickListener delegate;

  public ButtonClickLogger(LogWriter logger) {
    this.logger = logger;
    }

    @Override
    public void onClick(View v) {
        // The cast throws ClassCastException if the view is not a Button.
        Button button = (Button) v;
        final String message = "OnClick in Button with { id: " + v.getId() + ", text: " + button.getText() + " }";
        logger.log(message);
        if (this.delegate != null) this.delegate.onClick(v);
    }
}
