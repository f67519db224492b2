/*
 * Dispatches a view click to one of several behaviors picked by an integer code, and casts the
 * target to the type that code expects. Code 0 retries loading in MainActivity, but only when the
 * active network reports internet capability; otherwise it shows a short toast. Code 1 dismisses a
 * date picker and then throws NullPointerException, code 2 clears a TextInputLayout's EditText and
 * refreshes its end icon, and code 3 shows a drop-down. Codes 4 and above toggle password masking
 * on a TextInputLayout's EditText and keep the cursor where it was. A target of the wrong type for
 * its code fails with ClassCastException.
 */
package app.update;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;

import kotlin.Lazy;

public final class ClickHandler implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickHandler(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                Lazy connectivity = mainActivity.connectivityManager;
                // getActiveNetwork returns null when there is no default network; connected then
                // stays false and the toast path runs.
                Network activeNetwork = ((ConnectivityManager) connectivity.getValue()).getActiveNetwork();
                boolean connected = false;
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = ((ConnectivityManager) connectivity.getValue()).getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        // NET_CAPABILITY_INTERNET means the network claims internet access, not
                        // that the access was validated.
                        connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }
                }
                if (connected) {
                    // pageLoadFailed is cleared first, so MainTask code 2 will not issue a second
                    // reload for this same retry.
                    mainActivity.pageLoadFailed = false;
                    mainActivity.updateNetworkState();
                    if (mainActivity.pageLoaded) {
                        mainActivity.webView.reload();
                    }
                } else {
                    Toast.makeText(mainActivity, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
            case 1:
                ((MaterialDatePicker) target).dismiss();
                throw null;
            case 2:
                TextInputLayout textClearer = (TextInputLayout) target;
                EditText editText = textClearer.getEditText();
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    // The end icon is refreshed only when the EditText exists, after any text has
                    // been cleared.
                    textClearer.refreshEndIconDrawableState();
                    break;
                }
                break;
            case 3:
                ((AutoCompleteTextView) target).showDropDown();
                break;
            default:
                TextInputLayout passwordToggle = (TextInputLayout) target;
                TextView textView = passwordToggle.getEditText();
                if (textView != null) {
                    // The cursor position is saved before the swap and restored after it;
                    // getSelectionEnd gives -1 when there is no selection, and the check below
                    // skips that case.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView currentTextView = passwordToggle.getEditText();
                    // Masks when the current method is anything other than
                    // PasswordTransformationMethod, including none, and unmasks only when masking
                    // is already on.
                    if (currentTextView == null || !(currentTextView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        passwordToggle.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        passwordToggle.getEditText().setTransformationMethod(null);
                    }
                    if (selectionEnd >= 0) {
                        passwordToggle.getEditText().setSelection(selectionEnd);
                    }
                    passwordToggle.refreshEndIconDrawableState();
                    break;
                }
                break;
        }
    }
}
