/*
 * Keeps a view, such as a send button, enabled only while every watched EditText has non-blank
 * text. One shared TextWatcher re-checks all fields on each change, and watch and unwatch re-check
 * at once, so the state is correct even before the user types.
 */
package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SendButtonController {

    private final Set<EditText> editTexts = new CopyOnWriteArraySet<EditText>();
    private final TextWatcher watcher = new ChangeForwarder();
    private View view;

    public SendButtonController(View view) {
        this.view = view;
    }


    public void watch(EditText editText) {
        editText.addTextChangedListener(watcher);
        editTexts.add(editText);
        updateState();
    }

    public void unwatch(EditText editText) {
        // Fields that were never watched are ignored, with no listener removal or state change.
        if(editTexts.contains(editText)) {
            editText.removeTextChangedListener(watcher);
            editTexts.remove(editText);
            updateState();
        }
    }

    private class ChangeForwarder implements TextWatcher {

        public void afterTextChanged(Editable s) { }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
           updateState();
        }

    }


    private void updateState() {
        if(allFilled())
            view.setEnabled(true);
        else
            view.setEnabled(false);
    }

    /**
     * Whitespace-only text counts as empty. With no fields watched the loop has nothing to reject,
     * so the view is enabled.
     */
    private boolean allFilled() {
        for(EditText et : editTexts) {
            if(et.getText().toString().trim().equals(""))
                return false;
        }
        return true;
    }

}
