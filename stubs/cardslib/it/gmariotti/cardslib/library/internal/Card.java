// Stand-in for the cardslib library's Card (not served by any registry), written from this app's calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
	protected Context mContext;

	public Card(Context context) {
		mContext = context;
	}
}
