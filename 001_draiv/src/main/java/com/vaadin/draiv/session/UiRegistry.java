package com.vaadin.draiv.session;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

/**
 * The registry backing the identity model: {@code caller principal → live UI}.
 *
 * <p>Applications can register driven UIs here via {@code register(principal, ui)} under their
 * own principals; {@link #latest(String)} returns the most recently registered one.
 *
 * <p>Registration evicts a UI on {@link DetachEvent}. Entries are compared by instance
 * ({@code ==}) on {@link UI}, so evicting one UI never disturbs another.
 */
@Service
public class UiRegistry {

	/**
	 * A registered UI with the bookkeeping needed to resolve "latest".
	 *
	 * @param principal
	 *            the caller principal that owns it
	 * @param ui
	 *            the live UI
	 * @param uiId
	 *            the {@link UI#getUIId()} of {@code ui} at registration time
	 * @param registeredAt
	 *            when it was registered
	 */
	public record RegisteredUi(String principal, UI ui, int uiId, Instant registeredAt) {
	}

	/**
	 * A concurrent map with copy-on-write lists lets latest and count iterate snapshots without
	 * locking while UI init and detach change the buckets. Register and unregister are synchronized,
	 * so a registration never lands in a bucket that an unregister has just dropped.
	 */
	private final Map<String, CopyOnWriteArrayList<RegisteredUi>> byPrincipal = new ConcurrentHashMap<>();

	/**
	 * Register {@code ui} under {@code principal} and evict it automatically when it
	 * detaches.
	 *
	 * @param principal
	 *            non-blank caller principal
	 * @param ui
	 *            the live UI to register
	 */
	public synchronized void register(String principal, UI ui) {
		if (principal == null || principal.isBlank()) {
			throw new IllegalArgumentException("principal must not be blank");
		}
		if (ui == null) {
			throw new IllegalArgumentException("ui must not be null");
		}
		CopyOnWriteArrayList<RegisteredUi> entries = byPrincipal.computeIfAbsent(principal,
				ignored -> new CopyOnWriteArrayList<>());
		// Re-registration of the same UI tracks its current id; drop any stale entry for it.
		entries.removeIf(entry -> entry.ui() == ui);
		// The timestamp alone decides "latest". Registrations made in the same instant tie.
		entries.add(new RegisteredUi(principal, ui, ui.getUIId(), Instant.now()));
		// Self-evict on detach.
		ui.addDetachListener(event -> unregister(principal, ui));
	}

	/**
	 * Remove {@code ui} from {@code principal}'s bucket, if present.
	 *
	 * @param principal
	 *            the caller principal
	 * @param ui
	 *            the UI to remove
	 */
	public synchronized void unregister(String principal, UI ui) {
		List<RegisteredUi> entries = byPrincipal.get(principal);
		if (entries == null) {
			return;
		}
		// Does nothing when the UI isn't in this bucket.
		entries.removeIf(entry -> entry.ui() == ui);
		if (entries.isEmpty()) {
			// The two-argument remove drops the key only while it still maps to this list, so a
			// bucket replaced in between is kept.
			byPrincipal.remove(principal, entries);
		}
	}

	/**
	 * The most recently registered UI for {@code principal}.
	 *
	 * @param principal
	 *            the caller principal
	 * @return the latest registration, or empty if none remains
	 */
	public Optional<RegisteredUi> latest(String principal) {
		// An unknown principal gives empty without creating a bucket.
		return byPrincipal.getOrDefault(principal, new CopyOnWriteArrayList<>()).stream()
				.max(Comparator.comparing(RegisteredUi::registeredAt));
	}

	/**
	 * The number of UIs currently registered for {@code principal}.
	 *
	 * @param principal
	 *            the owner's principal
	 * @return how many UIs are registered under it
	 */
	public int count(String principal) {
		return byPrincipal.getOrDefault(principal, new CopyOnWriteArrayList<>()).size();
	}
}
