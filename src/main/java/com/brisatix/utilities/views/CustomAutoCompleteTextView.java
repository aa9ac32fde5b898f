package com.brisatix.utilities.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.brisatix.objects.MemberObject;
import com.brisatix.objects.MentionObject;

import org.androidannotations.annotations.EView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Comment field that completes @mentions: the word being typed after an '@' filters the members
 * of the adapter, and a picked member replaces that word with "@name ". getMentions() returns the
 * picked members still named in the text.
 */
@EView
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Only ever appended to; getMentions filters it against the current text.
     */
    private final List<MentionObject> mentions = new ArrayList<>();

    /**
     * The member whose name is about to be inserted; set when the dropdown item is converted to
     * text, just before replaceText.
     */
    private MemberObject pickedMember = null;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Filtering starts as soon as the word before the cursor begins with '@', even a lone '@'.
     */
    @Override
    public boolean enoughToFilter() {
        // Uses the cursor, not the end of the text, so a mention typed in the middle of the text
        // also filters.
        return mentionStart(getText(), cursor()) >= 0;
    }

    /**
     * Filters by the part of the mention word after the '@', not by the whole text.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        int end = cursor();
        int start = mentionStart(text, end);
        if (start >= 0) {
            // For "hi @jo" with the cursor at the end, start is 3 and the filter text is "jo".
            super.performFiltering(text.subSequence(start + 1, end), keyCode);
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // A non-member item leaves pickedMember null, so its text is inserted without recording a
        // mention.
        pickedMember = selectedItem instanceof MemberObject ? (MemberObject) selectedItem : null;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * Replaces only the mention word before the cursor with "@name " (the name without spaces,
     * since a mention ends at the first space) and remembers the member behind it.
     */
    @Override
    protected void replaceText(CharSequence text) {
        Editable editable = getText();
        int end = cursor();
        int start = mentionStart(editable, end);
        // With no mention word at the cursor, the text is left untouched.
        if (start < 0 || text == null) {
            return;
        }

        // "Jo Ann" becomes "JoAnn", one word that getMentions can match after splitting on
        // whitespace.
        String username = text.toString().replaceAll("\\s", "");
        if (pickedMember != null) {
            mentions.add(new MentionObject(pickedMember.getId(), username));
            pickedMember = null;
        }

        String inserted = "@" + username + " ";
        // Ends the keyboard's composing span first so it does not overlap the range being
        // replaced.
        clearComposingText();
        editable.replace(start, end, inserted);
        // Puts the cursor after the trailing space: start 3 plus "@JoAnn " (7 chars) gives 10.
        setSelection(start + inserted.length());
    }

    /**
     * Mentions picked from the dropdown whose "@username" word is still in the text, each once.
     */
    public List<MentionObject> getMentions() {
        Set<String> words = new HashSet<>();
        for (String word : getText().toString().split("\\s+")) {
            if (word.startsWith("@")) {
                words.add(word.substring(1));
            }
        }

        List<MentionObject> result = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (MentionObject mention : mentions) {
            // added.add is false for a repeated username, so a member picked twice is returned
            // once, from the first pick.
            if (words.contains(mention.username) && added.add(mention.username)) {
                result.add(mention);
            }
        }
        return result;
    }

    /**
     * The cursor position, or the end of the text when there is no selection.
     */
    private int cursor() {
        int end = getSelectionEnd();
        // getSelectionEnd returns -1 when the text has no selection.
        return end < 0 ? length() : end;
    }

    /**
     * Index of the '@' that starts the word ending at end, or -1 when that word is not a mention.
     * The '@' must open the word: "mail@host" is not a mention.
     */
    private static int mentionStart(CharSequence text, int end) {
        if (text == null || end < 0 || end > text.length()) {
            return -1;
        }
        for (int i = end - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                return -1;
            }
            if (c == '@') {
                // i == 0 allows a mention at the very start of the text.
                return (i == 0 || Character.isWhitespace(text.charAt(i - 1))) ? i : -1;
            }
        }
        return -1;
    }
}
