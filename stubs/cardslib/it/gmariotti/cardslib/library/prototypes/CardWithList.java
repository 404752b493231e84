// Stand-in for the cardslib library's CardWithList (not served by any registry), written from this app's calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card made of a header and one row per child; init() builds both. */
public abstract class CardWithList extends Card {
	private CardHeader header;
	private List<ListObject> children;

	public CardWithList(Context context) {
		super(context);
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	/** Binds one child to its row view, inflated from getChildLayoutId(). */
	public abstract View setupChildView(ListObject object, View view);

	public abstract int getChildLayoutId();

	public void init() {
		header = initCardHeader();
		initCard();
		children = initChildren();
	}

	/** Whether an empty list shows an empty view: this stand-in has none, and both callers turn it off. */
	public void setUseEmptyView(boolean useEmptyView) {
	}

	/** Adds the bound header and rows to parent; a tap on a row calls that row's listener. */
	public void addViews(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View headerView = inflater.inflate(header.innerLayout, parent, false);
		header.setupInnerViewElements(headerView);
		parent.addView(headerView);
		for (final ListObject child : children) {
			View row = setupChildView(child, inflater.inflate(getChildLayoutId(), parent, false));
			final OnItemClickListener listener = ((DefaultListObject) child).listener;
			if (listener != null) {
				row.setOnClickListener(v -> listener.onItemClick(child));
			}
			parent.addView(row);
		}
	}

	public interface ListObject {
	}

	public interface OnItemClickListener {
		void onItemClick(ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		private OnItemClickListener listener;

		public DefaultListObject(Card parentCard) {
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}
	}
}
