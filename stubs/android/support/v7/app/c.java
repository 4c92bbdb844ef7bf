// Stand-in for the Android support library: android.support.v7.app.AlertDialog (and its Builder, a_2)
// under the obfuscated names the callers use, on top of the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /**
     * AlertDialog.Builder.
     */
    public static class a_2 {
        private final c dialog;

        public a_2(Context context) {
            dialog = new c(context);
        }

        /**
         * Sets the message.
         */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /**
         * Sets the positive (OK) button.
         */
        public a_2 a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /**
         * Sets the negative (Cancel) button.
         */
        public a_2 b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /**
         * Sets the cancel listener.
         */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * Sets the content view.
         */
        public a_2 a(View view) {
            dialog.setView(view);
            return this;
        }

        /**
         * Makes the dialog cancelable.
         */
        public a_2 a() {
            dialog.setCancelable(true);
            return this;
        }

        /**
         * Creates the dialog.
         */
        public c b() {
            return dialog;
        }
    }
}
