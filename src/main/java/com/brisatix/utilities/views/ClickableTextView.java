/*
 * A TextView that turns words into links. An @word loses its @ and opens that user's profile when
 * the name matches a mention, and a time word that falls within the current episode makes the
 * player start that episode there. The text is split on whitespace, startIndex follows each word's
 * offset in the builder as the builder shrinks, and styleSpan gives each link blue, bold,
 * non-underlined text. Each constructor sets LinkMovementMethod, which is what lets the spans
 * receive clicks.
 */
package com.brisatix.utilities.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.fragments.main.ProfileFragment.PreviousFragment;
import com.brisatix.fragments.main.ProfileFragment.ProfileType;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.MentionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.PlayerHelper;

import java.util.List;

import org.androidannotations.annotations.EView;

@EView
public class ClickableTextView  extends TextView {

	/**
	 * Both are replaced on each setClickableText call, and a null episode leaves no time links.
	 */
	private Integer episodeDuration = null;
	private FeedObject episode = null;
	
	public ClickableTextView(Context context) {
		super(context);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public ClickableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public void setClickableText(String text, List<MentionObject> mentions) {
		setClickableText(text, null, mentions);
	}

	public void setClickableText( String text, final FeedObject episode, final List<MentionObject> mentionedUsers) {
		
		this.episode = episode;
		this.episodeDuration = episode != null ? Utilities.getDurationFromString(episode.getDuration()) : null;
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Integer startIndex = 0;
		
		// Splitting on single whitespace chars yields an empty word for each extra whitespace
		// char, so adding length + 1 per word keeps startIndex on the next word.
		String[] ss = text.split("\\s");
		for(final String s : ss) {
			if(s.startsWith("@")) {
				
				// Deleting the @ makes the builder one char shorter, which is why this branch adds
				// s.length() instead of s.length() + 1. In "hi @ann 05:10" the link covers "ann"
				// from 3 to 6, and 05:10 is then found at 7.
				ssb.delete(startIndex, startIndex + 1);
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						String username = s.substring(1, s.length());

						// The name is looked up at click time, so mentionedUsers must be non-null.
						// The first exact match wins, and no match does nothing.
						for (MentionObject m : mentionedUsers) {
							if (m.username.equals(username)) {
								ProfileType type = ProfileType.OTHER_PROFILE;
								if(m.id.equals(SessionManager.getInstance().getMember().getId())) {
									type = ProfileType.MY_PROFILE;
								}
								((MainActivity) getContext()).onProfileSelected(new MemberObject(m), type,
												PreviousFragment.COMMENTS_FRAGMENT,
												false, true);
								break;
							}
						}

					}
				}, startIndex, startIndex + s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				styleSpan(ssb, startIndex, startIndex + s.length() - 1);
				startIndex += s.length();
			} else if(s.matches("([0-5][0-9]:?){1,3}")) {
				if(episodeDuration != null && episodeDuration >= 0) {
					final Integer duration = Utilities.getDurationFromString(s);
					// Only times from zero up to but not including the episode's duration get a
					// link, while other time words still advance startIndex.
					if(duration != null && duration < episodeDuration && duration >= 0) {
						ssb.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								PlayerHelper.getInstance().setCurrentYapp(episode, Utilities.getDurationFromString(s));
							}
						}, startIndex, startIndex + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
						styleSpan(ssb, startIndex, startIndex + s.length());
					}
					
					startIndex += s.length() + 1;
				} else {
					startIndex += s.length() + 1;
				}
			} else {
				startIndex += s.length() + 1;
			}
		}
		
		
		setText(ssb, BufferType.SPANNABLE);	
	}
	
	/**
	 * Called with the same range as each ClickableSpan, so the styling covers exactly the
	 * clickable text.
	 */
	private void styleSpan(SpannableStringBuilder ssb, int start, int end) {
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_text_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		ssb.setSpan(new NoUnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	}
	
}
