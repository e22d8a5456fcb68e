/*
 * Holds the fixed emoticon table and builds two lookups from it when the class loads: a map from
 * emoticon text to drawable resource, and one combined regex that finds any emoticon in a string.
 * Each Emoticon compiles its own quoted pattern, with a guard added to colon-led ones, and
 * buildPattern joins those patterns in table order. MessageHtmlFormatter scans text with the
 * combined pattern, and getIconResource turns the matched text back into a drawable id.
 */
package unique.packagename.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import unique.packagename.R;

public class Emoticons {

    /**
     * One table entry: the literal text, its drawable resource and a compiled pattern for that
     * text. Several entries may share a resource, as the different spellings of one face do.
     */
    public static class Emoticon {
        public Emoticon(String text, int iconRes) {
            // \Q and \E quote the whole text, so characters such as (, ), *, $ and | are matched
            // literally. For ":-)" the pattern string is \Q:-)\E.
            this(text, iconRes, String.format("\\Q%s\\E", text));
        }

        public Emoticon(String text, int iconRes, String pattern) {
            this.text = text;
            this.iconRes = iconRes;

            // Only text that starts with a colon gets the mailto guard; ">:o" or "O:-)" start with
            // another character and keep their pattern as given.
            if(isColonStyle(text)) {
                pattern = guardMailto(pattern);
            }

            this.pattern = Pattern.compile(pattern);
        }
        
        public String getText() {
            return text;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String toString() {
            return text;
        }

        public Pattern getPattern() {
            return pattern;
        }

        private boolean isColonStyle(String text) {
            return text.startsWith(":");
        }
        
        /**
         * Inserts a negative lookbehind two characters before the first colon, which in the
         * default pattern is just before \Q. Example: ":p" gives \Q:p\E, the colon sits at index
         * 2, so the lookbehind goes in at 0 and the result is (?<!mailto)\Q:p\E, which will not
         * match the ":p" inside "mailto:pete". When the colon is at index 0 or 1, or absent, index
         * is negative and the pattern is returned unchanged.
         */
        private String guardMailto(String pattern) {
            int colon = pattern.indexOf(":");
            int index = colon - 2;
            if(index > -1) {
                StringBuilder sb = new StringBuilder(pattern);
                sb.insert(index, "(?<!mailto)");
                pattern = sb.toString();
            }
            return pattern;
        }

        private String text;
        private int iconRes;
        private Pattern pattern;
    }

    /**
     * Order matters to buildPattern: at a given start position the alternatives are tried in this
     * order and the first that fits wins. Matching is case sensitive, which is why both "<lol>"
     * and "<LOL>" are listed and "<Lol>" matches neither. buildIconIndex keys its map by text, so
     * a repeated text would keep only the icon of its last entry.
     */
    private static final Emoticon[] emoticons = {
            new Emoticon("<lol>",       R.drawable.ic_emot_1),
            new Emoticon("<LOL>",       R.drawable.ic_emot_1),
            new Emoticon(";-)",         R.drawable.ic_emot_2),
            new Emoticon(";)",          R.drawable.ic_emot_2),
            new Emoticon("8-)",         R.drawable.ic_emot_3),
            new Emoticon("8)",          R.drawable.ic_emot_3),
            new Emoticon("<bigeyes>",   R.drawable.ic_emot_3),
            new Emoticon(";-P",         R.drawable.ic_emot_4),
            new Emoticon(";P",          R.drawable.ic_emot_4),
            new Emoticon(";-p",         R.drawable.ic_emot_4),
            new Emoticon(";p",          R.drawable.ic_emot_4),
            new Emoticon(";-D",         R.drawable.ic_emot_5),
            new Emoticon(";D",          R.drawable.ic_emot_5),
            new Emoticon(";-d",         R.drawable.ic_emot_5),
            new Emoticon(";d",          R.drawable.ic_emot_5),
            new Emoticon("B-|",         R.drawable.ic_emot_6),
            new Emoticon("B|",          R.drawable.ic_emot_6),
            new Emoticon("B-D",         R.drawable.ic_emot_7),
            new Emoticon("BD",          R.drawable.ic_emot_7),
            new Emoticon(":-o",         R.drawable.ic_emot_8),
            new Emoticon(":o",          R.drawable.ic_emot_8),
            new Emoticon(":-O",         R.drawable.ic_emot_8),
            new Emoticon(":O",          R.drawable.ic_emot_8),
            new Emoticon("O.o",         R.drawable.ic_emot_9),
            new Emoticon("o.O",         R.drawable.ic_emot_9),
            new Emoticon("X-D",         R.drawable.ic_emot_10),
            new Emoticon("XD",          R.drawable.ic_emot_10),
            new Emoticon("x-D",         R.drawable.ic_emot_10),
            new Emoticon("xD",          R.drawable.ic_emot_10),
            new Emoticon(":-*",         R.drawable.ic_emot_11),
            new Emoticon(":*",          R.drawable.ic_emot_11),
            new Emoticon(":-@",         R.drawable.ic_emot_12),
            new Emoticon(":@",          R.drawable.ic_emot_12),
            new Emoticon("<love>",      R.drawable.ic_emot_13),
            new Emoticon("($)",         R.drawable.ic_emot_14),
            new Emoticon("<dollars>",   R.drawable.ic_emot_14),
            new Emoticon("(*)",         R.drawable.ic_emot_15),
            new Emoticon("<stars>",     R.drawable.ic_emot_15),
            new Emoticon(">:o",         R.drawable.ic_emot_16),
            new Emoticon(">:-o",        R.drawable.ic_emot_16),
            new Emoticon(">:O",         R.drawable.ic_emot_16),
            new Emoticon(">:-O",        R.drawable.ic_emot_16),
            new Emoticon("B->",         R.drawable.ic_emot_17),
            new Emoticon("B>",          R.drawable.ic_emot_17),
            new Emoticon("=P",          R.drawable.ic_emot_18),
            new Emoticon("=p",          R.drawable.ic_emot_18),
            new Emoticon("<3",          R.drawable.ic_emot_19),
            new Emoticon("<hearts>",    R.drawable.ic_emot_19),
            new Emoticon(":-)",         R.drawable.ic_emot_20),
            new Emoticon(":)",          R.drawable.ic_emot_20),
            new Emoticon("<omg>",       R.drawable.ic_emot_21),
            new Emoticon(":-(",         R.drawable.ic_emot_22),
            new Emoticon(":(",          R.drawable.ic_emot_22),
            new Emoticon("<smoking>",   R.drawable.ic_emot_23),
            new Emoticon(":'-(",        R.drawable.ic_emot_24),
            new Emoticon(":'(",         R.drawable.ic_emot_24),
            new Emoticon(":-x",         R.drawable.ic_emot_25),
            new Emoticon(":x",          R.drawable.ic_emot_25),
            new Emoticon(":-X",         R.drawable.ic_emot_25),
            new Emoticon(":X",          R.drawable.ic_emot_25),
            new Emoticon("=D",          R.drawable.ic_emot_26),
            new Emoticon(">:-)",        R.drawable.ic_emot_27),
            new Emoticon(">:)",         R.drawable.ic_emot_27),
            new Emoticon(":-|",         R.drawable.ic_emot_28),
            new Emoticon(":|",          R.drawable.ic_emot_28),
            new Emoticon(":-P",         R.drawable.ic_emot_29),
            new Emoticon(":P",          R.drawable.ic_emot_29),
            new Emoticon(":-p",         R.drawable.ic_emot_29),
            new Emoticon(":p",          R.drawable.ic_emot_29),
            new Emoticon("8-*",         R.drawable.ic_emot_30),
            new Emoticon("8*",          R.drawable.ic_emot_30),
            new Emoticon("<search>",    R.drawable.ic_emot_31),
            new Emoticon("B-)",         R.drawable.ic_emot_32),
            new Emoticon("B)",          R.drawable.ic_emot_32),
            new Emoticon(":-<",         R.drawable.ic_emot_33),
            new Emoticon(":<",          R.drawable.ic_emot_33),
            new Emoticon(">:-D",        R.drawable.ic_emot_34),
            new Emoticon(">:D",         R.drawable.ic_emot_34),
            new Emoticon(":-D",         R.drawable.ic_emot_35),
            new Emoticon(":D",          R.drawable.ic_emot_35),
            new Emoticon("<ayfkm>",     R.drawable.ic_emot_36),
            new Emoticon("$-D",         R.drawable.ic_emot_37),
            new Emoticon("$D",          R.drawable.ic_emot_37),
            new Emoticon("|-O",         R.drawable.ic_emot_38),
            new Emoticon("|O",          R.drawable.ic_emot_38),
            new Emoticon("<tired>",     R.drawable.ic_emot_38),
            new Emoticon(":->",         R.drawable.ic_emot_39),
            new Emoticon(":>",          R.drawable.ic_emot_39),
            new Emoticon("<mustache>",  R.drawable.ic_emot_40),
            new Emoticon("<santa>",     R.drawable.ic_emot_41),
            new Emoticon("x_x",         R.drawable.ic_emot_42),
            new Emoticon("<dead>",      R.drawable.ic_emot_42),
            new Emoticon("<reindeer>",  R.drawable.ic_emot_43),
            new Emoticon(":-F",         R.drawable.ic_emot_44),
            new Emoticon(":F",          R.drawable.ic_emot_44),
            new Emoticon("O:-)",        R.drawable.ic_emot_45),
            new Emoticon("O:)",         R.drawable.ic_emot_45),
            new Emoticon("<sweat>",     R.drawable.ic_emot_46),
            new Emoticon(":-]",         R.drawable.ic_emot_47),
            new Emoticon(":]",          R.drawable.ic_emot_47),
            new Emoticon("<clover>",    R.drawable.ic_emot_48),
            new Emoticon("<sun>",       R.drawable.ic_emot_49),
            new Emoticon("<flower>",    R.drawable.ic_emot_50),
            new Emoticon("<bear>",      R.drawable.ic_emot_51),
            new Emoticon("<clown>",     R.drawable.ic_emot_52)
    };

    /**
     * Both fields are built from emoticons during class initialisation; static initialisers run in
     * textual order and these come after the array, so the array is already filled when they run.
     */
    private static final Map<String, Integer> iconIndex = buildIconIndex();
    public static final Pattern pattern = buildPattern();

    /**
     * Builds the text-to-resource map read by getIconResource; nothing writes to the map after
     * this.
     */
    private static Map<String, Integer> buildIconIndex() {
        Map<String, Integer> m = new HashMap<String, Integer>(emoticons.length);
        for(Emoticon e : emoticons) {
            m.put(e.getText(), e.getIconRes());
        }
        return m;
    }

    /**
     * Produces one pattern of the form ((?:p1)|(?:p2)|…), where each pN is an entry's own pattern,
     * guard included. The outer group is the only capturing one, so group(1) of a match is exactly
     * the emoticon text, which MessageHtmlFormatter passes to buildImgTag. Example: in ">:-) hi"
     * the scan starts at ">", where ">:-)" is the first alternative that fits, so all four
     * characters are captured rather than just ":-)".
     */
    private static Pattern buildPattern() {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append(PATTERN_START_GROUP);

        String todo = null;
        int last = emoticons.length - 1;

        for(int i = 0; i <= last; i++) {
            Emoticon e = emoticons[i];
            buffer.append(String.format("(?:%s)", e.getPattern().pattern()));
            if(i < last) {
               buffer.append(PATTERN_OR);
            }
        }

        buffer.append(PATTERN_END_GROUP);
        return Pattern.compile(buffer.toString());
    }

    /**
     * The text must equal an entry exactly, with no trimming or case folding. Unknown text throws
     * IllegalArgumentException, which EmoticonImageGetter catches and turns into a null drawable.
     */
    public synchronized static int getIconResource(String emotString) {
        if(iconIndex.containsKey(emotString))
            return iconIndex.get(emotString);
        else
            throw new IllegalArgumentException("Icon not found for emot string: " + emotString);
    }

    /**
     * Returns the array field itself, not a copy. The map and combined pattern were built from it
     * once at class load and are not rebuilt afterwards.
     */
    public synchronized static Emoticon[] getEmoticons() {
        return emoticons;
    }

    /**
     * These are compile-time constants, so buildPattern sees their values even though they are
     * declared after the fields whose initialisers call it.
     */
    private static final String PATTERN_OR = "|";
    private static final String PATTERN_START_GROUP = "(";
    private static final String PATTERN_END_GROUP = ")";

}
