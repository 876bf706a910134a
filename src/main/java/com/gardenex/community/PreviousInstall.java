package com.gardenex.community;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** One-time migrations from a previous installation's namespace. */
final class PreviousInstall {
	static final String MIGRATED = "previous_namespace_imported";

	private PreviousInstall() {
	}

	static String prefix(String storage) {
		// Everything before the first '_' is returned, e.g. "zydt_prefs" gives "zydt". A name
		// without '_' makes indexOf return -1, and substring then throws.
		return storage.substring(0, storage.indexOf('_'));
	}

	/** @return the old name only when exactly one non-current SharedPreferences file has the same suffix. */
	static String oldPreferences(Context context, String storage) {
		// The suffix keeps the underscore, so "zydt_prefs" matches any other "<name>_prefs.xml".
		// The ".xml" is cut off again below.
		String suffix = storage.substring(storage.indexOf('_')) + ".xml";
		String name = previousName(new File(context.getApplicationInfo().dataDir, "shared_prefs"), suffix, storage + ".xml");
		return name == null ? null : name.substring(0, name.length() - 4);
	}

	/** Returns the single entry ending in suffix other than current, or null when there is none or several. */
	private static String previousName(File directory, String suffix, String current) {
		String[] names = directory.list((ignored, name) -> !name.equals(current) && name.endsWith(suffix));
		// list returns null when the directory is missing or unreadable. Two or more candidates
		// are ambiguous, so nothing is taken from any of them.
		return names != null && names.length == 1 ? names[0] : null;
	}

	static void copyMissing(SharedPreferences source, SharedPreferences target, SharedPreferences.Editor editor) {
		for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
			String key = entry.getKey();
			// Values already in the target always win, and the source never overwrites them.
			if (target.contains(key)) continue;
			Object value = entry.getValue();
			if (value instanceof String text) editor.putString(key, text);
			else if (value instanceof Boolean flag) editor.putBoolean(key, flag);
			else if (value instanceof Integer number) editor.putInt(key, number);
			else if (value instanceof Long number) editor.putLong(key, number);
			else if (value instanceof Float number) editor.putFloat(key, number);
			else if (value instanceof Set<?> values) {
				Set<String> copy = new HashSet<>();
				for (Object item : values) copy.add((String) item);
				editor.putStringSet(key, copy);
			}
		}
	}

	/** Migrates old installs without losing the old preference file on a failed first commit. */
	static void movePreferences(Context context, String storage) {
		String legacy = oldPreferences(context, storage);
		if (legacy == null) return;
		SharedPreferences target = context.getSharedPreferences(storage, Context.MODE_PRIVATE);
		// When the flag is set, an earlier call already committed the copy, so only the deletion
		// is retried.
		if (!target.getBoolean(MIGRATED, false)) {
			SharedPreferences.Editor editor = target.edit();
			copyMissing(context.getSharedPreferences(legacy, Context.MODE_PRIVATE), target, editor);
			// Deleting the only copy before this flag is durable could lose the imported values.
			if (!editor.putBoolean(MIGRATED, true).commit()) return;
		}
		context.deleteSharedPreferences(legacy);
	}

	/** Converts string avatar values to indices once, dropping the obsolete pending markers. */
	static void migrateAvatarIndices(SharedPreferences sharedPreferences, String pendingSuffix) {
		if (sharedPreferences.getBoolean(":avatar-indices-v1", false)) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
			String key = entry.getKey();
			if (key.endsWith(":preset-pending")) {
				editor.remove(key);
				continue;
			}
			// Values that are not strings, such as indices or pending flags, are left as they are.
			if (!(entry.getValue() instanceof String)) continue;
			int index = NativeCatalog.legacyAvatarIndex((String) entry.getValue());
			// A result of 0 means the string has no legacy index, so the entry is dropped.
			if (index == 0) {
				editor.remove(key);
			} else {
				editor.putInt(key, index);
				// This reads the old marker from the stored values, because the removal above is
				// not applied until the end.
				if (sharedPreferences.getBoolean(key + ":preset-pending", false))
					editor.putBoolean(key + pendingSuffix, true);
			}
		}
		editor.putBoolean(":avatar-indices-v1", true).apply();
	}

	/**
	 * Moves avatar choices stored under a bare lowercase account name to a key
	 * scoped by the account's origin, keeping an already scoped value.
	 */
	static void scopeAvatarChoices(SharedPreferences sharedPreferences, String suffix,
	                               List<AccountVault.SavedAccount> saved) {
		for (AccountVault.SavedAccount account : saved) {
			String lower = account.username.toLowerCase(Locale.ROOT);
			// Accounts without an origin keep their bare key.
			if (account.origin.isEmpty() || !sharedPreferences.contains(lower)) continue;
			String scoped = lower + "@" + account.origin;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (!sharedPreferences.contains(scoped)) {
				editor.putInt(scoped, sharedPreferences.getInt(lower, 1));
				if (sharedPreferences.getBoolean(lower + suffix, false)) editor.putBoolean(scoped + suffix, true);
			}
			// The bare key is removed even when a scoped value already existed, so the scoped
			// value wins. apply updates the in-memory values at once, so a second account with the
			// same lowercase name finds no bare key.
			editor.remove(lower).remove(lower + suffix).apply();
		}
	}

	/** Renames files to their display package names without overwriting existing files. */
	static void migratePackageNames(File directory) {
		File[] files = directory.listFiles();
		if (files == null) return;
		for (File old : files) {
			String name = old.getName();
			String safe = CommunityApi.packageDisplayName(name, false);
			if (name.equals(safe) || !old.isFile()) continue;
			File replacement = new File(directory, safe);
			// A failed rename is ignored, and the file is tried again on the next call.
			if (!replacement.exists()) old.renameTo(replacement);
		}
	}

	/** @return the cartridge directory, or the previous one when moving it into place fails. */
	static File cartridges(Context context) {
		File files = context.getFilesDir();
		File canonical = new File(files, "zydt_cartridges");
		String legacy = previousName(files, "_cartridges", "zydt_cartridges");
		if (legacy == null) return canonical;
		File old = new File(files, legacy);
		// When no current directory exists, the whole old directory is moved in one rename.
		if (!canonical.exists()) return old.renameTo(canonical) ? canonical : old;
		// Move only files, without overwriting ones already in the current directory.
		File[] children = old.listFiles();
		if (children != null) for (File child : children) {
			File target = new File(canonical, child.getName());
			if (child.isFile() && !target.exists()) child.renameTo(target);
		}
		// Deleting a non-empty directory fails, so files that could not be moved keep the old
		// directory, and it is found again next time.
		old.delete();
		return canonical;
	}
}
