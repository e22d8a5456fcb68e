/*
 * Holds the extra views of a conversation title bar on top of TitleHolder: a typing indicator and
 * a presence line. The typing indicator starts hidden; showTyping shows it and starts its
 * animation, and hideTyping hides it and stops the animation.
 */
package unique.packagename.messages;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.contacts.TitleHolder;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.SendingIndicator;

public class TitleViewHolder extends TitleHolder {

    private SendingIndicator typingIndicator;
    private TextView presenceText;
    private RelativeLayout root;
    private Context ctx;

    /**
     * The title layout must be a RelativeLayout and contain both ids, or the casts fail here.
     */
    public TitleViewHolder(View titleLayout, Context ctx) {
        super(titleLayout);
        this.ctx = ctx;
        typingIndicator = (SendingIndicator) titleLayout.findViewById(R.id.activity_title_typing);
        presenceText = (TextView) titleLayout.findViewById(R.id.activity_title_presence);
        root = (RelativeLayout) titleLayout;

        typingIndicator.setVisibility(View.GONE);
    }

    public void showTyping() {
        typingIndicator.setVisibility(View.VISIBLE);
        typingIndicator.start();
    }

    public void hideTyping() {
        typingIndicator.setVisibility(View.GONE);
        typingIndicator.stopAnimation();
    }

    /**
     * A presence that StringUtils.isEmpty reports as empty hides the line with GONE so it takes no
     * space; any other text shows it.
     */
    public void setPresence(String presence) {
        presenceText.setText(presence);
        boolean isEmpty = StringUtils.isEmpty(presence);
        presenceText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
