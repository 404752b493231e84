// Stand-in for the cardslib library's CardHeader (not served by any registry), written from this app's calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
	public String mTitle;
	public final int innerLayout;

	public CardHeader(Context context, int innerLayout) {
		this.innerLayout = innerLayout;
	}

	/** Binds the header view inflated from innerLayout. */
	public void setupInnerViewElements(View view) {
	}
}
