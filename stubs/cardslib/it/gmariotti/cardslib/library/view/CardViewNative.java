// Stand-in for the cardslib library's CardViewNative (not served by any registry), written from this app's calls.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/** Shows a card from layout XML: its header, then its rows. */
public class CardViewNative extends LinearLayout {
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		((CardWithList) card).addViews(this);
	}

	public void replaceCard(Card card) {
		setCard(card);
	}
}
