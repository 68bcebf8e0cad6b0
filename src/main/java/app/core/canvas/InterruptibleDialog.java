package app.core.canvas;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog shown over the game, in the given theme.
 */
public class InterruptibleDialog extends Dialog {
   public InterruptibleDialog(Context context, int theme) {
      super(context, theme);
   }
}
