/*
 * Supplies Html.ImageGetter drawables for emoticon image sources. getDrawable looks up the source
 * text in Emoticons, loads that drawable and sizes it to a width and height read once from
 * dimension resources at construction; any failure is logged and gives null.
 */
package unique.packagename.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import unique.packagename.R;
import com.jalvatra.util.LogFacade;

public class EmoticonImageGetter implements Html.ImageGetter {

    private Context ctx;
    private int iconWidth, iconHeight;

    public EmoticonImageGetter(Context ctx) {
        this.ctx = ctx;
        iconWidth = ctx.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
        iconHeight = ctx.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
    }

    /**
     * Takes dimension resource ids, not pixel sizes; both are converted to pixels once here.
     */
    public EmoticonImageGetter(Context ctx, int iconWidthDimenId, int iconHeightDimenId) {
        this.ctx = ctx;
        iconWidth = ctx.getResources().getDimensionPixelSize(iconWidthDimenId);
        iconHeight = ctx.getResources().getDimensionPixelSize(iconHeightDimenId);
    }

    @Override
    public Drawable getDrawable(String source) {
        try {
            int resid = Emoticons.getIconResource(source);
            Drawable icon = ctx.getResources().getDrawable(resid);
            // The bounds set the size the image takes in the text; without them the drawable keeps
            // empty bounds.
            icon.setBounds(0, 0, iconWidth, iconHeight);
            return icon;
        } catch (Exception e) {
            LogFacade.warning("EmotIconsImageGetter error: " + e);
        }
        return null;
    }

}
