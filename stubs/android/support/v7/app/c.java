// Stand-in for the support library's AlertDialog (obfuscated "c") and its Builder ("c.a"),
// as Audio188222 uses them: a framework AlertDialog built from the builder's params.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The builder's state; a context, f title, k negative text, l negative listener. */
    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    /** Builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Positive ("OK") button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.k != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
