package com.gardenex.community;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Predicate;

/** Plays hall ticker events one at a time and remembers per owner how far playback got. */
final class TickerPlayback {
	private final SharedPreferences prefs;
	private final ArrayDeque<CommunityApi.TickerEvent> pending = new ArrayDeque<>();
	private final String resumeKey;
	private final String legacyKey;
	private String game = "";
	private CommunityApi.TickerEvent current;
	/**
	 * resumeAfter is the highest id saved to disk, and delivered is the last cursor received from
	 * the server.
	 */
	private BigInteger resumeAfter;
	private BigInteger delivered;
	private String legacyText;
	final HallNoticeTicker view;

	TickerPlayback(Context context, String owner, Runnable onTap) {
		prefs = context.getSharedPreferences("zydt_ticker_progress", Context.MODE_PRIVATE);
		resumeKey = "after:" + owner;
		legacyKey = "legacy:" + owner;
		resumeAfter = delivered = CommunityApi.tickerId(prefs.getString(resumeKey, ""));
		legacyText = prefs.getString(legacyKey, "");
		view = new HallNoticeTicker(context, onTap, this::markStarted, this::next);
	}

	BigInteger cursor() {
		return delivered;
	}

	String gameAppId() {
		return game;
	}

	String text() {
		return current == null ? "" : current.text;
	}

	void setGame(String gameAppId) {
		game = gameAppId;
		removeMatching(event -> !event.matches(game));
		playIfIdle();
	}

	private void removeMatching(Predicate<CommunityApi.TickerEvent> remove) {
		for (Iterator<CommunityApi.TickerEvent> iterator = pending.iterator(); iterator.hasNext(); ) {
			if (remove.test(iterator.next())) iterator.remove();
		}
		// Clearing current only blanks the view. Callers start the next message through
		// playIfIdle.
		if (current != null && remove.test(current)) {
			current = null;
			view.setMessage("");
		}
	}

	void accept(CommunityApi.AnnouncementSnapshot snapshot) {
		if (snapshot.tickerCursor == null) {
			// Without a ticker cursor only the single current ticker text is available.
			if (!snapshot.unchanged && snapshot.events.isEmpty()) acceptLegacy(snapshot.ticker);
			return;
		}
		for (CommunityApi.TickerEvent clear : snapshot.clears) {
			// A clear withdraws every event of its game up to and including its id. Legacy events
			// have no id and survive it.
			removeMatching(event -> event.id != null && event.gameAppId.equals(clear.gameAppId)
					&& event.id.compareTo(clear.id) <= 0);
		}
		// This is captured before the cursor advances, so the whole batch is filtered against the
		// same point.
		BigInteger beforeBatch = delivered;
		// Events at or before the previous cursor are skipped; a first batch without
		// events falls back to the current ticker.
		for (CommunityApi.TickerEvent event : snapshot.events)
			offer(event, beforeBatch, snapshot);
		if (beforeBatch == null && snapshot.events.isEmpty() && snapshot.ticker != null)
			offer(snapshot.ticker, null, snapshot);
		// Advance the cursor even when every event was filtered out, so a game change
		// does not replay them.
		delivered = snapshot.tickerCursor;
		if (resumeAfter == null) { // Without saved progress, record the point just before the first queued event.
			CommunityApi.TickerEvent first = pending.peekFirst();
			// For example, if the first queued id is 42, then 41 is saved so that a restart
			// replays 42.
			saveProgress(first != null && first.id != null ? first.id.subtract(BigInteger.ONE) : delivered);
		}
		playIfIdle();
	}

	private void offer(CommunityApi.TickerEvent event, BigInteger beforeBatch, CommunityApi.AnnouncementSnapshot snapshot) {
		// Events with id 0 are never queued.
		if (event.id == null || !event.matches(game) || event.text.isEmpty()
				|| event.id.signum() == 0
				|| (beforeBatch != null && event.id.compareTo(beforeBatch) <= 0)
				|| (resumeAfter != null && event.id.compareTo(resumeAfter) <= 0)) return;
		// Skip events already withdrawn by a clear in the same batch.
		for (CommunityApi.TickerEvent clear : snapshot.clears)
			if (event.gameAppId.equals(clear.gameAppId) && event.id.compareTo(clear.id) <= 0) return;
		CommunityApi.TickerEvent last = pending.peekLast();
		// Keep the queue in ascending id order.
		if (last != null && last.id != null && event.id.compareTo(last.id) <= 0) return;
		pending.addLast(event);
	}

	private void acceptLegacy(CommunityApi.TickerEvent ticker) {
		if (ticker == null || ticker.text.isEmpty()) {
			// An empty legacy ticker withdraws the text and forgets what was already shown.
			removeMatching(event -> event.id == null);
			if (!legacyText.isEmpty()) prefs.edit().remove(legacyKey).apply();
			legacyText = "";
		} else if (!ticker.text.equals(legacyText)
				&& !ticker.text.equals(text())
				&& (pending.peekLast() == null || !ticker.text.equals(pending.peekLast().text))) {
			pending.addLast(ticker);
		}
		playIfIdle();
	}

	/** Called when the ticker starts showing the current message. */
	private void markStarted() {
		if (current == null) return;
		// Legacy messages have no id, so their text is what gets remembered.
		if (current.id == null) {
			legacyText = current.text;
			prefs.edit().putString(legacyKey, legacyText).apply();
		} else {
			saveProgress(current.id);
		}
	}

	private void saveProgress(BigInteger id) {
		// Progress only moves forward, and a lower id is ignored.
		if (id != null && (resumeAfter == null || id.compareTo(resumeAfter) > 0)) {
			resumeAfter = id;
			// Ids are stored as decimal strings.
			prefs.edit().putString(resumeKey, id.toString()).apply();
		}
	}

	private void playIfIdle() {
		if (current == null) next();
	}

	/** Shows the next queued message, or clears the ticker and saves the delivered cursor. */
	private void next() {
		current = pending.pollFirst();
		if (current != null) view.setMessage(current.text);
		else { view.setMessage(""); saveProgress(delivered); }
	}
}
